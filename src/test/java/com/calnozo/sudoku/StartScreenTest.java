/*
 * Exercises the start screen: picking size and difficulty, opening a game or the demo with the
 * shown pick, its broadcast receiver, points and theme updates, and the animated sample board. The
 * board is drawn by threads whose class name ends in $PuzzleAnimator. animators() snapshots them
 * before a screen starts, so each test can check that pausing the screen leaves no new one alive.
 * fadesIn watches the board's cell grid until a digit on a board of the expected size is visibly
 * fading in.
 */
package com.calnozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import app.ui.board.BoardCell;
import billingcore.PurchasesReceiver;

import com.calnozo.sudoku.ui.board.BoardStart;
import com.calnozo.sudoku.ui.misc.ColourGauge;

import sudoku.game.BoardSize;
import sudoku.game.SettingsStore;
import sudoku.game.SummaryStore;

/** Start screen (issue 3): size and difficulty picking, play, the receiver and the board animation. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	private static String text(StartActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only live threads of that nested class count, so animators that have ended drop out of the
	 * set.
	 */
	private static Set<Thread> animators() {
		Set<Thread> found = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getClass().getName().endsWith("$PuzzleAnimator")) found.add(t);
		return found;
	}

	/** Waits until the board shows a puzzle of the given side fading in: digits with some alpha. */
	private static boolean fadesIn(BoardStart board, int side) throws InterruptedException {
		// Returns true once the grid has side × side cells, for example 36 when side is 6, and is
		// visible. At least one cell must also show a single visible character with alpha above
		// 0.05, meaning its fade has begun.
		return GameScreenTest.waitFor(() -> {
			if (board.cellGrid.getChildCount() != side * side || board.cellGrid.getVisibility() != View.VISIBLE) return false;
			for (int i = 0; i < side * side; i++) {
				TextView value = ((BoardCell) board.cellGrid.getChildAt(i)).getValueView();
				if (value.getVisibility() == View.VISIBLE && value.getText().length() == 1 && value.getAlpha() > 0.05f) return true;
			}
			return false;
		});
	}

	@Test
	public void pickSmallEasyAndPlay() throws Exception {
		VersatileSudoku app = (VersatileSudoku) RuntimeEnvironment.getApplication();
		SummaryStore.Summary s = new SummaryStore.Summary();
		s.games = 4;
		s.solved = 3;
		// Key 6 is the 6×6 board at difficulty index 0, shown below as difficulty 1; 3 solved out
		// of 4 gives 75%.
		app.summary.summaries.put(6, s);
		Set<Thread> before = animators();
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity start = controller.get();
		// Attaching asked the billing helper to check purchases: it registered its purchase receiver.
		boolean billing = false;
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			billing |= w.getBroadcastReceiver() instanceof PurchasesReceiver;
		assertTrue(billing);

		assertEquals("Version 4.0.4", text(start, R.id.version));
		assertFalse(text(start, R.id.date).isEmpty());

		// From the default 9×9, one tap of the style button moves to 6×6.
		start.findViewById(R.id.puzzle_style_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ColourGauge gauge = start.findViewById(R.id.colour_gauge);
		// The tags are 0-based difficulties, so tag 0 is difficulty 1, and only the tapped entry's
		// first child becomes selected.
		assertEquals(5, gauge.getChildCount());
		gauge.findViewWithTag(0).performClick();
		assertTrue(((ViewGroup) gauge.findViewWithTag(0)).getChildAt(0).isSelected());
		assertFalse(((ViewGroup) gauge.findViewWithTag(2)).getChildAt(0).isSelected());
		assertEquals("6\u00d76, difficulty 1", text(start, R.id.style_diff_view));
		assertEquals("Games played: 4", text(start, R.id.games));
		assertEquals("Solved: 3 (75%)", text(start, R.id.solved));
		assertTrue(fadesIn(start.findViewById(R.id.cell_group), 6));

		start.findViewById(R.id.game_button).performClick();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Opening New game\u2026", ShadowToast.getTextOfLatestToast().toString());
		SettingsStore saved = new SettingsStore(app);
		// Play saves the pick: the size as BoardSize.SMALL and the difficulty 0-based, so
		// difficulty 1 is stored as 0.
		assertEquals(BoardSize.SMALL, saved.lineCapacity);
		assertEquals(0, saved.lastDifficulty);

		controller.pause();
		// Pausing must stop every animator this screen started, so afterwards every live animator
		// must already be in the earlier snapshot.
		assertTrue(GameScreenTest.waitFor(() -> before.containsAll(animators())));
		controller.stop().destroy();
	}

	@Test
	public void quickStyleTapsLeaveOneAnimatorOfTheShownSize() throws Exception {
		Set<Thread> before = animators();
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity start = controller.get();
		// Two taps before the first restart has run: 9x9 -> 6x6 -> 9x9.
		start.findViewById(R.id.puzzle_style_button).performClick();
		start.findViewById(R.id.puzzle_style_button).performClick();
		assertEquals("9\u00d79, difficulty 3", text(start, R.id.style_diff_view));
		// fadesIn must find an 81-cell grid, matching the title rather than the 6×6 passed through
		// on the way.
		assertTrue(fadesIn(start.findViewById(R.id.cell_group), 9));
		controller.pause();
		assertTrue(GameScreenTest.waitFor(() -> before.containsAll(animators())));
		controller.stop().destroy();
	}

	@Test
	public void receiverAndLaunches() throws Exception {
		VersatileSudoku app = (VersatileSudoku) RuntimeEnvironment.getApplication();
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity start = controller.get();
		// The title before any broadcast, used to show that the incomplete DifficultyChanged
		// changed nothing.
		String title = text(start, R.id.style_diff_view);
		// The receiver takes this app's own broadcasts only.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.getBroadcastReceiver().getClass().getName().startsWith(StartActivity.class.getName()))
				assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);

		// A DifficultyChanged without the difficulty extra is ignored; with both extras it applies.
		app.sendBroadcast(new Intent("com.calnozo.sudoku.DifficultyChanged").putExtra("com.calnozo.sudoku.Value1", BoardSize.SMALL));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(title, text(start, R.id.style_diff_view));
		app.sendBroadcast(new Intent("com.calnozo.sudoku.DifficultyChanged")
				.putExtra("com.calnozo.sudoku.Value1", BoardSize.SMALL).putExtra("com.calnozo.sudoku.Value2", 4));
		shadowOf(Looper.getMainLooper()).idle();
		// Value2 of 4 is 0-based and is shown as difficulty 5.
		assertEquals("6\u00d76, difficulty 5", text(start, R.id.style_diff_view));
		assertTrue(fadesIn(start.findViewById(R.id.cell_group), 6));

		// Demo gets the shown size and difficulty.
		start.findViewById(R.id.demo_button).performClick();
		Intent demo = shadowOf(start).getNextStartedActivity();
		assertEquals(DemoDialogActivity.class.getName(), demo.getComponent().getClassName());
		// The demo intent carries the size as a serializable BoardSize and the difficulty 0-based.
		assertEquals(BoardSize.SMALL, demo.getSerializableExtra("com.calnozo.sudoku.Value1"));
		assertEquals(4, demo.getIntExtra("com.calnozo.sudoku.Value2", -1));

		// Points and theme follow their broadcasts; the points open PointsActivity.
		app.settings.addPoints(7);
		// The top bar's theme colour before the change, kept for comparison after the
		// SettingsChanged broadcast is handled.
		int background = ((ColorDrawable) start.findViewById(R.id.topBar).getBackground()).getColor();
		app.settings.colourTheme = 1;
		// colourTheme is set directly, so only the broadcast tells the screen. Idling delivers it
		// along with the PointsChanged that addPoints sent.
		app.sendBroadcast(new Intent("com.calnozo.sudoku.SettingsChanged"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Points: " + app.settings.points, text(start, R.id.pointsView));
		assertNotEquals(background, ((ColorDrawable) start.findViewById(R.id.topBar).getBackground()).getColor());
		start.findViewById(R.id.pointsView).performClick();
		assertEquals(PointsActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();
	}
}
