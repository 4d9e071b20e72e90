/*
 * Summary panel with a colour gauge for picking a difficulty index, a style and difficulty label,
 * and two push buttons for puzzle style and clear. updateStyle moves the gauge, enables clear only
 * when the puzzle is not locked, and fills the label. applyColours themes the panel, gauge, label
 * and buttons from one foreground and one background colour. The host supplies the gauge listener
 * and one click listener shared by both buttons, which it can tell apart by view id.
 */
package com.calnozo.sudoku.ui.companions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnozo.sudoku.R;
import com.calnozo.sudoku.ui.misc.ColourGauge;

import java.util.NoSuchElementException;

import sudoku.game.BoardSize;

import kotlin.Pair;

import app.ui.UiHelper;

public final class SummaryCompanion extends FrameLayout {
	public static final Pair<Integer, String>[] buttonActions =
			new Pair[] {
					new Pair<>(R.id.puzzle_style_button, "puzzle_style"),
					new Pair<>(R.id.clear_button, "clear"),

			};


	public final ColourGauge gauge;
	public final Button[] pushButtons;
	public final TextView styleDiffView;


	@SuppressWarnings("WeakerAccess")
	public SummaryCompanion(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		LayoutInflater.from(getContext()).inflate(R.layout.companion_summary, this);
		gauge = findViewById(R.id.colour_gauge);
		pushButtons = UiHelper.INSTANCE.createCtrlButtons(getContext(), buttonActions, /*root=*/this);

		styleDiffView = findViewById(R.id.style_diff_view);
	}


	public void updateStyle(BoardSize style, int iStyle, boolean isLocked) {
		gauge.setSelectedIndex(iStyle);

		Button button = null;
		for (Button pushButton : pushButtons) {
			if (pushButton.getId() == R.id.clear_button) {
				button = pushButton;
				break;
			}
		}
		// Throws if no created button has the clear id, for example if its entry is removed from
		// buttonActions.
		if (button == null)
			throw new NoSuchElementException("Array contains no element matching the predicate.");
		button.setEnabled(!isLocked);

		// The label shows the index one-based, so iStyle 0 appears as 1.
		styleDiffView.setText(getContext().getString(R.string.smry_style_diff, style.label, iStyle+1));
		styleDiffView.setVisibility(View.VISIBLE);
	}


	public void applyColours(int foreground, int background, Drawable pbButtonBackground) {
		setBackgroundColor(foreground);
		// The panel itself takes the foreground colour, and its first child takes the background.
		getChildAt(0).setBackgroundColor(background);

		TextView titleView = getChildAt(0).findViewById(R.id.gauge_title);
		titleView.setTextColor(foreground);

		for (Button button : pushButtons) {
			button.setTextColor(foreground);
			// Each button gets a new drawable from the shared constant state, so the buttons don't
			// share one drawable's state. A null drawable or state clears the background.
			Drawable.ConstantState state = (pbButtonBackground == null) ? null : pbButtonBackground.getConstantState();
			button.setBackground((state == null) ? null : state.newDrawable());
		}

		styleDiffView.setTextColor(foreground);
		gauge.applyColour(foreground, background);
	}



	public void setOnDifficultyListener(ColourGauge.ItemClickListener listener) {
		gauge.setOnItemClickListener(listener);
	}


	public void setOnPushButtonClickListener(View.OnClickListener listener) {
		for (Button button : pushButtons) {
			button.setOnClickListener(listener);
		}
	}
}
