/*
 * Robolectric tests that play GameActivity to a win, to a give-up and through a saved and resumed
 * game, plus public helpers that GameRulesTest imports. play builds the activity and waits until
 * its content view shows. end pauses, stops and destroys the activity, then joins the game
 * screen's thread so that none outlives the test. Cells are reached by touches and keys, dialogs
 * through ShadowAlertDialog, and message boxes through the Value1 extra of the activity they
 * start.
 */
package com.calnozo.sudoku;

import static android.app.AlertDialog.*;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import app.game.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import sudoku.game.*;

/** Issue 4: a game to a win, a loss, a saved game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // at 320x470dp the board gets no height
public class GameScreenTest {
	/**
	 * Polls every 10 ms for up to 20 seconds. An always-true condition idles the main looper just
	 * once.
	 */
	public static boolean waitFor(BooleanSupplier c) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.getAsBoolean()) return true;
		}
		return false;
	}

	/**
	 * Sets up GameActivity and returns once its content view is shown.
	 */
	public static ActivityController<GameActivity> play() throws InterruptedException {
		var c = Robolectric.buildActivity(GameActivity.class).setup();
		View content = c.get().findViewById(R.id.contentView);
		assertTrue(waitFor(() -> content.isShown()));
		return c;
	}

	public static void touch(GameScreen s, int cell) {
		var b = s.getBoardView();
		View g = b.cellGrid, v = b.cellGrid.getCell(cell);
		// Action 0 is ACTION_DOWN, placed 2 px inside the cell. The grid's offset is added, since
		// cell positions are relative to it.
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, g.getLeft() + v.getLeft() + 2, g.getTop() + v.getTop() + 2, 0));
	}

	public static String txt(View v) { return ((TextView) v).getText().toString(); }

	public static String toast(Activity a) { return shadowOf(a).getNextStartedActivity().getStringExtra("com.calnozo.sudoku.Value1"); }

	public static void end(ActivityController<GameActivity> c) throws InterruptedException {
		// The thread is read before destroy and joined after it; nothing is joined when it is
		// null.
		Thread t = c.get().gameScreen.getGameThread();
		c.pause().stop().destroy();
		if (t != null) t.join(3000);
	}

	/**
	 * Clicks a button of the latest dialog, idles once and returns that dialog's message.
	 */
	static String answer(int button) throws InterruptedException {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		waitFor(() -> true);
		return shadowOf(d).getMessage().toString();
	}

	static void key(Activity a, int code, int meta) {
		a.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_DOWN, code, 0, meta));
		a.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_UP, code, 0, meta));
	}

	@Test
	public void winThenAgain() throws Exception {
		var app = (VersatileSudoku) RuntimeEnvironment.getApplication();
		// An earlier record under (2 << 8) | 9 with one game solved and a best of 999 makes this
		// win the second solved game and a personal best.
		SummaryStore.Summary old = new SummaryStore.Summary();
		old.games = old.solved = 1;
		old.leastDuration = 999;
		app.summary.summaries.put(2 << 8 | 9, old);
		var c = play();
		GameActivity a = c.get();
		GameScreen s = a.gameScreen;
		PuzzleState st = a.state;
		byte[] l = st.getLayerValues(), sol = st.getSolution(), givens = new byte[81];
		// The givens are the layer-0 cells. Solver, asked for up to two solutions, finds one, so
		// the puzzle is unique.
		for (int i = 0; i < 81; i++) if (l[i] == 0) givens[i] = sol[i];
		assertEquals(1, new app.asset.Solver(st.getStyle()).solveCandidates(givens, 2).length);
		// A win adds 40 points to the stored settings.
		int points = app.settings.points + 40;

		// Each open cell is touched and given its solution digit. The loop stops as soon as the
		// puzzle counts as solved.
		for (int i = 0; i < 81 && !st.solved; i++) {
			if (l[i] != -1) continue;
			touch(s, i);
			if (st.solved) break;
			assertEquals(Integer.valueOf(i), st.selLocation);
			s.getCompanion().getMaskSelector().selectItem(sol[i], true);
		}
		// After the win the saved game file is gone and the summary count stands at 2.
		assertFalse(a.getFileStreamPath("Game.dat").exists());
		assertEquals(points, new SettingsStore(a).points);
		assertEquals("You earned 40 points.", ShadowToast.getTextOfLatestToast().toString());
		assertEquals(2, new SummaryStore(a).getSummary(st.getStyle(), 2).solved);
		var r = s.getGameResultView();
		assertEquals("Personal best!", txt(r.solvedView));
		assertEquals("Games played: 2, solved: 2 (100%)", txt(r.summaryView.getGamesView()));
		// The result view shows while a BoardColorAnimator runs as the game thread.
		assertTrue(s.getGameThread() instanceof BoardColorAnimator && s.getGameThread().isAlive());
		// Review request (fifth win on, by chance) ends against the Play Core stand-in.
		Thread review = new ReviewRequestThread(a, app.summary);
		review.start();
		assertTrue(waitFor(() -> !review.isAlive()));

		r.againButton.performClick();
		// Again starts a new unsolved game and hides the result view.
		assertTrue(waitFor(() -> !st.solved && !r.isShown() && a.findViewById(R.id.contentView).isShown()));
		end(c);
	}

	@Test
	public void giveUpShowsLossAndSolution() throws Exception {
		var c = play();
		GameActivity a = c.get();
		a.findViewById(R.id.giveup_button).performClick();
		// The positive answer gives up, and the dialog's message is one of the giveUpPrompt
		// strings.
		assertTrue(Arrays.asList(a.getResources().getStringArray(R.array.giveUpPrompt)).contains(answer(BUTTON_POSITIVE)));
		assertEquals("Not solved", txt(a.gameScreen.getGameResultView().solvedView));
		// Nothing of this size and difficulty was solved: no best time
		assertEquals("", txt(a.gameScreen.getGameResultView().summaryView.getDurationView().getChildAt(1)));
		// The solution counts as shown once layer 6's alpha reaches 1.
		assertTrue(waitFor(() -> a.gameScreen.getBoardView().cellGrid.layerAlpha[6] == 1f));
		assertTrue(a.state.isFilledCorrectly());
		end(c);
	}

	@Test
	public void backSavesAndRestores() throws Exception {
		var c = play();
		GameActivity a = c.get();
		PuzzleState st = a.state;
		// Right arrow wraps in the row, skipping givens.
		int first = 0, last;
		while (st.getLayerValues()[first] == 0) first++;
		// first is the first open cell. last starts at the end of first's row (row start first -
		// first % 9, plus 8) and steps left past givens; for example, first = 2 gives 8 unless
		// cell 8 is a given.
		for (last = first - first % 9 + 8; st.getLayerValues()[last] == 0; ) last--;
		touch(a.gameScreen, last);
		key(a, KEYCODE_DPAD_RIGHT, 0);
		assertEquals(Integer.valueOf(first), st.selLocation);
		// Space clears, shift + digit toggles a candidate, a digit sets it.
		key(a, KEYCODE_SPACE, 0);
		key(a, KEYCODE_2, META_SHIFT_ON);
		key(a, KEYCODE_4, META_SHIFT_ON);
		// Shift + 2 and shift + 4 toggle bits 1 and 3.
		assertEquals(0b1010, st.getMaskValues()[first]);
		// The gauge item tagged -1 is clicked before the digit, so 7 (mask 64, bit 6) lands on
		// layer 2.
		a.gameScreen.getCompanion().getGauge().findViewWithTag(-1).performClick();
		key(a, KEYCODE_7, 0);
		assertEquals(List.of((short) 64, (byte) 2), List.of(st.getMaskValues()[first], st.getLayerValues()[first]));
		short[] masks = st.getMaskValues().clone();

		a.onBackPressed();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// While the save dialog shows, the timer is null; answering No restores it and the game
		// goes on.
		assertNull(a.gameScreen.topBar.timer);
		assertEquals("Save this game to finish it later?", answer(BUTTON_NEGATIVE));
		assertNotNull(a.gameScreen.topBar.timer);
		AlertDialog no = ShadowAlertDialog.getLatestAlertDialog();
		// A second back brings a new dialog, and Yes saves the game and finishes the activity.
		a.onBackPressed();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != no));
		answer(BUTTON_POSITIVE);
		assertTrue(waitFor(a::isFinishing));
		assertEquals("The game was saved. You can finish it later.", toast(a));
		end(c);

		c = play();
		GameActivity b = c.get();
		// A new activity resumes the saved masks and layer.
		assertArrayEquals(masks, b.state.getMaskValues());
		assertEquals(2, b.state.nextLayer());
		assertEquals("Continuing your saved game: 9\u00d79, difficulty 3.", toast(b));
		b.onBackPressed(); // unmodified: kept without asking
		assertTrue(waitFor(b::isFinishing));
		assertEquals("The game is kept for later.", toast(b));
		end(c);
	}
}
