/*
 * Defines five colour themes, each holding eight colour resource IDs. VALUES fixes the index order
 * that a stored colourTheme number selects, and the getters resolve an ID to a colour through
 * UiHelper.getColorCompat.
 */
package sudoku.game;

import android.content.res.Resources;

import com.calnozo.sudoku.R;

import app.ui.UiHelper;
import app.util.MiscUtils;

public enum ThemePalette {

	/**
	 * Arguments follow the field order: accent light, accent dark, checked, info title, current
	 * selection, ring, then two petals; each resource suffix 00 to 04 matches the constant's
	 * position.
	 */
	Blue(
		R.color.accentLight00,
		R.color.accentDark00,
		R.color.checked00,
		R.color.infoTitle00,
		R.color.selectCrnt00,
		R.color.selectRing00,
		R.color.selectPetal100,
		R.color.selectPetal200
	),
	Red(
		R.color.accentLight01,
		R.color.accentDark01,
		R.color.checked01,
		R.color.infoTitle01,
		R.color.selectCrnt01,
		R.color.selectRing01,
		R.color.selectPetal101,
		R.color.selectPetal201
	),
	Green(
		R.color.accentLight02,
		R.color.accentDark02,
		R.color.checked02,
		R.color.infoTitle02,
		R.color.selectCrnt02,
		R.color.selectRing02,
		R.color.selectPetal102,
		R.color.selectPetal202
	),
	Yellow(
		R.color.accentLight03,
		R.color.accentDark03,
		R.color.checked03,
		R.color.infoTitle03,
		R.color.selectCrnt03,
		R.color.selectRing03,
		R.color.selectPetal103,
		R.color.selectPetal203
	),
	Grey(
		R.color.accentLight04,
		R.color.accentDark04,
		R.color.checked04,
		R.color.infoTitle04,
		R.color.selectCrnt04,
		R.color.selectRing04,
		R.color.selectPetal104,
		R.color.selectPetal204
	);

	public static final ThemePaletteCompanion companion = new ThemePaletteCompanion(null);

	public static final class ThemePaletteCompanion {
		/**
		 * Takes a marker argument it does not use and holds no state.
		 */
		public ThemePaletteCompanion(MiscUtils marker) {
		}
	}

	/**
	 * Uses the declared order, so index 0 is Blue and index 4 is Grey; reordering this array
	 * changes which theme a saved index selects.
	 */
	public static final ThemePalette[] VALUES = {
		Blue,
		Red,
		Green,
		Yellow,
		Grey
	};
	/**
	 * Five themes, so valid indices run from 0 to 4.
	 */
	public static final int COUNT = VALUES.length;

	// region Members

	public final int accentLight;
	public final int accentDark;
	public final int checked;
	public final int infoTitle;
	public final int selectCurrent;
	public final int selectRing;
	public final int selectPetal1;
	public final int selectPetal2;

	// endregion
	// region Construction

	private ThemePalette(
									int accentLight,
									int accentDark,
									int checked,
									int infoTitle,
									int selectCurrent,
									int selectRing,
									int selectPetal1,
									int selectPetal2
	) {
		// The fields hold resource IDs rather than colours, so a Resources instance is needed to
		// turn them into colours.
		this.accentLight = accentLight;
		this.accentDark = accentDark;
		this.checked = checked;
		this.infoTitle = infoTitle;
		this.selectCurrent = selectCurrent;
		this.selectRing = selectRing;
		this.selectPetal1 = selectPetal1;
		this.selectPetal2 = selectPetal2;
	}

	// endregion
	// region Methods

	public final int getAccentDark(Resources resources) {
		return UiHelper.INSTANCE.getColorCompat(resources, accentDark);
	}

	public final int getAccentLight(Resources resources) {
		return UiHelper.INSTANCE.getColorCompat(resources, accentLight);
	}

	public final int getChecked(Resources resources) {
		return UiHelper.INSTANCE.getColorCompat(resources, checked);
	}

	// endregion
}
