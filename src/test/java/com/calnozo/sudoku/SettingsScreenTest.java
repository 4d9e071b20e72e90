/*
 * Checks the settings screen and SettingsStore. One test changes toggles and the colour theme
 * while the start and game screens are open, then checks the file, the broadcasts and both
 * screens. Another writes Settings.dat by hand to test how loading treats a wrong prefix, missing
 * keys and a new install's starting points. The last tests the limits of addPoints and its
 * rollback when saving fails. Every settings or points broadcast must be addressed to this package
 * and carry a second value matching IntentTokenHelper.mixTimestamp of the first.
 */
package com.calnozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.calnozo.sudoku.ui.topBar.TopBarWithTime;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sudoku.game.IntentTokenHelper;
import sudoku.game.SettingsStore;
import sudoku.game.ThemePalette;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	/**
	 * Collects this app's broadcasts with the given action. On each one it asserts that the intent
	 * names this package and that Value2 equals mixTimestamp(Value1), with a missing Value1 read
	 * as -1.
	 */
	static List<Intent> sent(VersatileSudoku app, String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (!action.equals(i.getAction())) continue;
			assertEquals(app.getPackageName(), i.getPackage());
			long v1 = i.getLongExtra("com.calnozo.sudoku.Value1", -1);
			assertEquals(IntentTokenHelper.INSTANCE.mixTimestamp(v1), i.getLongExtra("com.calnozo.sudoku.Value2", -1));
			found.add(i);
		}
		return found;
	}

	static void writeSettings(Context ctx, String content) throws Exception {
		// Bytes pass through gzip first and the cipher second on their way to the file. close
		// writes the gzip trailer, so the content is complete only after it.
		OutputStream out = new GZIPOutputStream(SettingsStore.CIPHER.encrypt(ctx.openFileOutput("Settings.dat", 0)));
		out.write(content.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	@Test
	public void togglesAndThemeAreSavedBroadcastAndApplied() throws Exception {
		VersatileSudoku app = (VersatileSudoku) RuntimeEnvironment.getApplication();
		SettingsStore s = app.getSettings();
		s.soundOn = false;
		// This is the last theme index, so the two next-theme taps below wrap around: COUNT - 1,
		// then 0, then 1.
		s.colourTheme = ThemePalette.COUNT - 1;
		ActivityController<StartActivity> startController = Robolectric.buildActivity(StartActivity.class).setup();
		ActivityController<GameActivity> gameController = Robolectric.buildActivity(GameActivity.class).setup();
		StartActivity start = startController.get();
		GameActivity game = gameController.get();
		TopBarWithTime timer = game.findViewById(R.id.topBar);
		// The time view may need more than one looper pass to appear, so the loop idles and sleeps
		// until it is visible or 10 s have passed.
		long deadline = System.currentTimeMillis() + 10000;
		while (timer.getTimeViewVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(View.VISIBLE, timer.getTimeViewVisibility());
		// The board's region highlight follows its own setting, not the sound.
		assertTrue(game.gameScreen.getBoardView().selectionView.highlightRegions);

		game.findViewById(R.id.settings_button).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		start.findViewById(R.id.settings_button).performClick();
		Intent open = shadowOf(start).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();

		Button time = screen.findViewById(R.id.show_time_checkbox);
		Button sound = screen.findViewById(R.id.soundEffects_checkbox);
		assertTrue(time.isSelected());
		// drawables[0] is the icon of a selected toggle and drawables[1] that of an unselected
		// one, as these four checks pin down.
		assertSame(screen.drawables[0], time.getCompoundDrawables()[0]);
		assertFalse(sound.isSelected());
		assertSame(screen.drawables[1], sound.getCompoundDrawables()[0]);

		time.performClick();
		screen.findViewById(R.id.next_colour_theme).performClick();
		screen.findViewById(R.id.next_colour_theme).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(time.isSelected());
		assertSame(screen.drawables[1], time.getCompoundDrawables()[0]);
		// Three SettingsChanged broadcasts: one for the time toggle and one for each theme tap.
		assertEquals(3, sent(app, "com.calnozo.sudoku.SettingsChanged").size());
		int redDark = ThemePalette.Red.getAccentDark(app.getResources());
		// Theme 1 uses ThemePalette.Red's dark accent for the status bar, and both open screens
		// follow the change.
		assertEquals(redDark, start.getWindow().getStatusBarColor());
		assertEquals(redDark, game.getWindow().getStatusBarColor());
		assertEquals(View.INVISIBLE, timer.getTimeViewVisibility());

		// A fresh SettingsStore reads the file. soundOn was set directly on the shared store, and
		// its false value was written along with the later changes.
		SettingsStore reread = new SettingsStore(app);
		assertFalse(reread.timeVisible);
		assertFalse(reread.soundOn);
		assertEquals(1, reread.colourTheme);

		screen.findViewById(R.id.root).performClick();
		assertTrue(screen.isFinishing());
		gameController.pause().stop().destroy();
		startController.pause().stop().destroy();
	}

	@Test
	public void loadKeepsDefaultsForBadPrefixAndMissingKeysAndGivesNewInstallsPoints() throws Exception {
		VersatileSudoku app = (VersatileSudoku) RuntimeEnvironment.getApplication();
		// An unknown prefix makes the whole file ignored, so soundOn keeps its default of true.
		writeSettings(app, "SDSX{\"soundOn\":false}");
		assertTrue(new SettingsStore(app).soundOn);

		// With the SDST prefix, the keys present are applied and missing ones keep their defaults.
		writeSettings(app, "SDST{\"soundOn\":false,\"colourTheme\":3}");
		SettingsStore partial = new SettingsStore(app);
		assertFalse(partial.soundOn);
		assertEquals(3, partial.colourTheme);
		assertTrue(partial.timeVisible);
		assertEquals(SettingsStore.DEFAULT_DIFFICULTY, partial.lineCapacity);

		assertTrue(app.deleteFile("Settings.dat"));
		// With no file, the starting points depend on install age: a one-day-old install gets
		// PointsEvent.Initial.amounts[0], and one fifteen days old gets none.
		long now = System.currentTimeMillis();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
			now - TimeUnit.DAYS.toMillis(1);
		assertEquals(SettingsStore.PointsEvent.Initial.amounts[0], new SettingsStore(app).points);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
			now - TimeUnit.DAYS.toMillis(15);
		assertEquals(0, new SettingsStore(app).points);
	}

	@Test
	public void addPointsRefusesNegativeTotalsAndRestoresWhenSaveFails() {
		VersatileSudoku app = (VersatileSudoku) RuntimeEnvironment.getApplication();
		SettingsStore s = app.getSettings();
		s.points = 10;
		// Starting from 10: -10 reaches exactly 0 and is allowed, and +7 gives 7 and is saved. -8
		// would make -1, so it is refused and points stay unchanged. Only the two accepted calls
		// broadcast.
		assertTrue(s.addPoints(-10));
		assertTrue(s.addPoints(7));
		assertEquals(7, new SettingsStore(app).points);
		assertFalse(s.addPoints(-8));
		assertEquals(7, s.points);
		assertEquals(2, sent(app, "com.calnozo.sudoku.PointsChanged").size());

		File file = app.getFileStreamPath("Settings.dat");
		// A directory in place of Settings.dat makes the save fail. addPoints then returns false,
		// puts points back to 7 and broadcasts nothing.
		assertTrue(file.delete() && file.mkdir());
		assertFalse(s.addPoints(3));
		assertEquals(7, s.points);
		assertEquals(2, sent(app, "com.calnozo.sudoku.PointsChanged").size());
	}
}
