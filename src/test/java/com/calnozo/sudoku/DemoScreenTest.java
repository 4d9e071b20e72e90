/*
 * Robolectric tests of the solver demo: DemoDialogActivity choosing between a generated and a
 * typed-in puzzle, EnterPuzzleActivity building and checking a puzzle from touches and keys, and
 * DemoActivity whose DemoThread steps through the solving methods to a summary. The helpers drive
 * views with real touch and key events and poll the main looper between real-time sleeps, since
 * DemoThread works on its own thread. Puzzles travel between the screens as intent extras keyed by
 * V plus a number.
 */
package com.calnozo.sudoku;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import app.game.*;
import com.calnozo.sudoku.ui.board.BoardGame;
import com.calnozo.sudoku.ui.companions.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import sudoku.game.BoardSize;

/** Issue 5: the solver demo on a generated puzzle and on a typed-in one. DemoThread sleeps in real time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // room for the board, so cells can be touched
public class DemoScreenTest {
	/**
	 * Prefix of the intent extras: V + 1 holds the board size (or a message box's text), V + 2 the
	 * difficulty (-1 for a typed-in puzzle), V + 3 the clues and V + 4 the solution.
	 */
	static final String V = "com.calnozo.sudoku.Value";
	/**
	 * Expected texts are built from the same resources the screens use.
	 */
	final Resources res = RuntimeEnvironment.getApplication().getResources();

	/**
	 * Idles the main looper every 20 ms until the condition holds or ms have passed. It returns
	 * false on timeout, which the callers assert against.
	 */
	static boolean waitFor(BooleanSupplier c, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.getAsBoolean()) return true;
		}
		return false;
	}

	/** A valid 6x6 grid (boxes 2 rows by 3 columns). */
	static byte[] grid() {
		byte[] g = new byte[36];
		// With row r = i / 6 and column c = i % 6, the digit is ((r % 2) * 3 + r / 2 + c) % 6 + 1.
		// Rows 0 to 2 start with 1, 4 and 2, which gives g[0] = 1, g[6] = 4, g[9] = 1 and g[35] =
		// 5.
		for (int i = 0; i < 36; i++) g[i] = (byte) (((i / 6 % 2) * 3 + i / 12 + i % 6) % 6 + 1);
		return g;
	}

	/**
	 * Opens the dialog with a size and difficulty 0, clicks the button, checks that the dialog
	 * closes and returns the activity it started.
	 */
	static Intent dialogChoice(BoardSize size, int button) {
		Intent in = new Intent().putExtra(V + 1, size).putExtra(V + 2, 0);
		DemoDialogActivity d = Robolectric.buildActivity(DemoDialogActivity.class, in).setup().get();
		d.findViewById(button).performClick();
		assertTrue(d.isFinishing());
		return shadowOf(d).getNextStartedActivity();
	}

	static void touch(BoardGame b, int cell) {
		View g = b.cellGrid, v = b.cellGrid.getCell(cell);
		// Cell offsets are relative to cellGrid, so the grid's own offset is added. A point 2 px
		// inside the top-left corner lands on the cell.
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, g.getLeft() + v.getLeft() + 2, g.getTop() + v.getTop() + 2, 0));
	}

	static void key(Activity a, int code) {
		// A single key press is sent as a down event followed by an up event.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * Message boxes are started as activities, and their text is in V + 1.
	 */
	static String toast(Activity a) { return shadowOf(a).getNextStartedActivity().getStringExtra(V + 1); }

	/** Polls until the again button shows; returns the companion titles seen on the way. */
	static Set<String> runToEnd(DemoActivity d, long ms) throws InterruptedException {
		Set<String> titles = new HashSet<>();
		// The title is recorded on every poll, so a short-lived title such as the inconsistency
		// one is caught only if a poll sees it.
		assertTrue(waitFor(() -> {
			titles.add(d.getCompanion().titleView.getText().toString());
			return d.getCompanion().againButton.getVisibility() == View.VISIBLE;
		}, ms));
		return titles;
	}

	void assertSummary(DemoActivity d) {
		int total = 0;
		String summary = d.getCompanion().descriptionView.getText().toString();
		// Method codes start at 1, so count m belongs to method m + 1. Each method that was used
		// must appear in the summary, and the title is the pass count over all methods.
		for (int m = 0; m < 4; m++) {
			total += d.methodCounts[m];
			if (d.methodCounts[m] > 0) assertTrue(summary, summary.contains(res.getString(R.string.countTemplate,
					res.getString(app.asset.SolutionMethods.shortTitleId(m + 1)), d.methodCounts[m])));
		}
		assertEquals(res.getQuantityString(R.plurals.passes, total, total), d.getCompanion().titleView.getText().toString());
		assertTrue(d.gameStatus.isFilledCorrectly());
	}

	@Test
	public void generatedDemoPausesRunsToSummaryAndStartsAgain() throws Exception {
		Intent in = new Intent().putExtra(V + 1, BoardSize.SMALL);
		DemoDialogActivity dialog = Robolectric.buildActivity(DemoDialogActivity.class, in).setup().get();
		dialog.findViewById(R.id.root).performClick(); // a tap outside the buttons
		// The tap closes the dialog and starts nothing.
		assertTrue(dialog.isFinishing());
		assertNull(shadowOf(dialog).getNextStartedActivity());

		Intent next = dialogChoice(BoardSize.SMALL, R.id.generate_puzzle);
		assertEquals(DemoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra(V + 2, -9));
		// Left while its puzzle is being generated: the finished puzzle is dropped without a crash.
		Intent large = new Intent().putExtra(V + 1, BoardSize.NORMAL).putExtra(V + 2, 4);
		// A 9x9 puzzle at difficulty 4 is destroyed right after setup.
		Robolectric.buildActivity(DemoActivity.class, large).setup().pause().stop().destroy();
		ActivityController<DemoActivity> c = Robolectric.buildActivity(DemoActivity.class, next).setup();
		DemoActivity d = c.get();
		// Until the puzzle is ready the message view shows the generating text. The first pass
		// title must then appear within ten seconds.
		assertEquals(res.getString(R.string.generating_puzzle), d.getMessageView().getText().toString());
		String pass1 = res.getString(R.string.pass, 1);
		assertTrue(waitFor(() -> d.getCompanion().titleView.getText().toString().startsWith(pass1), 10000));
		assertEquals("6\u00d76, difficulty 1", ((TextView) d.findViewById(R.id.style_diff_view)).getText().toString());

		DemoThread t = d.getGenerator();
		c.pause(); // the thread stops at its next step
		// While paused, the thread parks in WAITING, and resume lets it continue.
		assertTrue(waitFor(() -> t.getState() == Thread.State.WAITING, 5000));
		c.resume();
		// The wait allows up to 150 seconds, since DemoThread sleeps between steps in real time.
		runToEnd(d, 150000);
		assertSummary(d);
		// Once the summary shows, the thread ends on its own.
		t.join(2000);
		assertFalse(t.isAlive());

		View again = d.getCompanion().againButton;
		assertEquals(res.getString(R.string.new_puzzle), ((TextView) again).getText().toString());
		again.performClick(); // tapped twice quickly: one new demo starts
		again.performClick();
		// The new demo shows as a live generator working on an unsolved puzzle.
		assertTrue(waitFor(() -> d.getGenerator() != null && d.getGenerator().isAlive() && !d.gameStatus.solved, 5000));
		DemoThread t2 = d.getGenerator();
		c.pause().stop().destroy(); // leaving the screen ends the thread
		t2.join(3000);
		assertFalse(t2.isAlive());
	}

	@Test
	public void typedInPuzzleOneDigitShortIsDemoed() throws Exception {
		Intent next = dialogChoice(BoardSize.NORMAL, R.id.own_puzzle);
		assertEquals(EnterPuzzleActivity.class.getName(), next.getComponent().getClassName());
		EnterPuzzleActivity e = Robolectric.buildActivity(EnterPuzzleActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		BoardGame board = e.findViewById(R.id.boardView);
		EnterPuzzleCompanion comp = e.findViewById(R.id.companion);
		// A digit goes into the last 9x9 cell, so that switching the style can be seen to clear
		// it.
		touch(board, 80);
		key(e, KeyEvent.KEYCODE_5);
		assertEquals("1 digit entered", comp.title.getText().toString());
		e.findViewById(R.id.puzzle_style_button).performClick(); // 9x9 -> 6x6, grid cleared
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(36, board.cellGrid.getChildCount());
		assertEquals(res.getString(R.string.puzzleEmpty), comp.title.getText().toString());

		byte[] g = grid();
		touch(board, 0); // cell 0 by the digit selector
		// The selector's first child holds rows of three buttons, with digit d at row (d - 1) / 3
		// and column (d - 1) % 3; g[0] = 1 is therefore row 0, column 0.
		ViewGroup rows = (ViewGroup) comp.maskSelector.getChildAt(0);
		((ViewGroup) rows.getChildAt((g[0] - 1) / 3)).getChildAt((g[0] - 1) % 3).performClick();
		// Cells 1 to 34 are filled by key, each one touched first.
		for (int i = 1; i < 35; i++) {
			touch(board, i);
			key(e, KeyEvent.KEYCODE_0 + g[i]);
		}
		// Cell 30 is column 0 of row 5, so the wrap reaches cell 35 without a touch.
		touch(board, 30);
		key(e, KeyEvent.KEYCODE_DPAD_LEFT); // wraps from column 0 to cell 35
		key(e, KeyEvent.KEYCODE_0 + g[35]);
		assertEquals("36 digits entered", comp.title.getText().toString());
		key(e, KeyEvent.KEYCODE_0 + g[35]); // the same digit again clears it
		assertEquals("35 digits entered", comp.title.getText().toString());
		comp.solveButton.performClick();

		// Solve starts the demo with difficulty -1, the clues with cell 35 empty and the full grid
		// as the solution, and it closes the entry screen.
		next = shadowOf(e).getNextStartedActivity();
		assertEquals(DemoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(-1, next.getIntExtra(V + 2, 0));
		byte[] clues = g.clone();
		clues[35] = 0;
		assertArrayEquals(clues, (byte[]) next.getSerializableExtra(V + 3));
		assertArrayEquals(g, (byte[]) next.getSerializableExtra(V + 4));
		assertTrue(e.isFinishing());

		ActivityController<DemoActivity> c = Robolectric.buildActivity(DemoActivity.class, next).setup();
		DemoActivity d = c.get();
		// With one empty cell, the demo needs one pass of method 1.
		runToEnd(d, 30000);
		assertEquals(res.getString(R.string.title_custom), ((TextView) d.findViewById(R.id.style_diff_view)).getText().toString());
		assertEquals(res.getString(R.string.again), d.getCompanion().againButton.getText().toString());
		assertEquals(1, d.methodCounts[0]);
		assertSummary(d);
		c.pause().stop().destroy();
	}

	@Test
	public void solveRejectsFewDigitsNoSolutionAndTwoSolutions() {
		Intent in = new Intent().putExtra(V + 1, BoardSize.SMALL);
		EnterPuzzleActivity e = Robolectric.buildActivity(EnterPuzzleActivity.class, in).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		BoardGame board = e.findViewById(R.id.boardView);
		byte[] g = grid();
		// Five digits are refused on enter, and the message names 6 digits.
		for (int i = 0; i < 5; i++) {
			touch(board, i);
			key(e, KeyEvent.KEYCODE_0 + g[i]);
		}
		key(e, KeyEvent.KEYCODE_ENTER);
		assertEquals(res.getQuantityString(R.plurals.fewDigits, 6, 6), toast(e));
		touch(board, 5);
		key(e, KeyEvent.KEYCODE_0 + g[5]); // the first row alone: many solutions
		key(e, KeyEvent.KEYCODE_ENTER);
		assertEquals(res.getString(R.string.notUniqueSolution), toast(e));
		touch(board, 6);
		key(e, KeyEvent.KEYCODE_0 + g[0]); // the digit above it again
		// The clash with cell 0 in column 0 leaves no solution.
		key(e, KeyEvent.KEYCODE_ENTER);
		assertEquals(res.getString(R.string.noSolutions), toast(e));
		// Space clears the selected cell 6, which brings the count back to 6 digits. No rejection
		// closes the screen.
		key(e, KeyEvent.KEYCODE_SPACE);
		assertEquals("6 digits entered", ((EnterPuzzleCompanion) e.findViewById(R.id.companion)).title.getText().toString());
		assertFalse(e.isFinishing());
	}

	@Test
	public void wrongGuessIsUndoneAndTheNextCandidateTried() throws Exception {
		// The activity is created without an intent, so its puzzle is set by hand: difficulty -1
		// and three open cells.
		DemoActivity d = Robolectric.buildActivity(DemoActivity.class).create().get();
		byte[] g = grid(), clues = g.clone();
		clues[0] = clues[6] = clues[9] = 0; // cells 0 and 9 hold 1, cell 6 holds 4 and has candidates {1, 4}
		PuzzleState s = d.gameStatus;
		d.getBoardView().setPuzzleStyle(BoardSize.SMALL);
		s.startPuzzle(BoardSize.SMALL, -1, new kotlin.Pair<>(clues, g));
		// what DemoThread's guess does: the first candidate of cell 6, on a new layer
		s.propagateConstraints(true);
		// Digit 1 in cell 6 is wrong, since the solution has 4 there, and the snapshot opens layer
		// 2 for it.
		s.selectCell(6);
		s.setValueAtSelection((short) 1);
		s.pushSnapshot();
		assertEquals(2, s.nextLayer());
		// The thread picks up from this state, meets the inconsistency, undoes the guess and takes
		// the next candidate.
		DemoThread t = new DemoThread(d, BoardSize.SMALL, s);
		t.start();
		Set<String> titles = runToEnd(d, 40000);
		assertTrue(titles.toString(), titles.contains(res.getString(R.string.titleInconsistency)));
		// Mask 8 is bit 3, which is digit 4.
		assertEquals(8, s.getMaskValues()[6]); // digit 4
		// One pass of method 1 and one guess are counted.
		assertArrayEquals(new int[] {1, 0, 0, 1}, d.methodCounts);
		assertSummary(d);
		t.join(2000);
	}
}
