/*
 * Robolectric tests of the game rules at three levels: paid help on a running GameActivity and
 * broadcasts that change its points or settings, PuzzleState's constraint propagation with save,
 * load and undo, and BoardLayout's searches together with Solver's solution counting. The first
 * test reuses GameScreenTest's play, touch, waitFor, toast, txt and end helpers, and the last two
 * share GRID.
 */
package app.game;

import static com.calnozo.sudoku.GameScreenTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import com.calnozo.sudoku.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import sudoku.game.*;

/** Issue 4: the rules a game rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class GameRulesTest {
	/**
	 * A solved 6x6 grid in row order with boxes of 2 rows by 3 columns: rows 0 and 1 read 1 2 3 4
	 * 5 6 and 4 5 6 1 2 3, so box 0 holds each digit once.
	 */
	static final byte[] GRID = {1,2,3,4,5,6, 4,5,6,1,2,3, 2,3,1,5,6,4, 5,6,4,2,3,1, 3,1,2,6,4,5, 6,4,5,3,1,2};

	@Test
	public void checksAndBroadcasts() throws Exception {
		var c = play();
		GameActivity a = c.get();
		GameScreen s = a.gameScreen;
		PuzzleState st = a.state;
		var set = ((VersatileSudoku) a.getApplication()).settings;
		View acc = a.findViewById(R.id.accuracy_button), grids = a.findViewById(R.id.grids_button), cons = a.findViewById(R.id.consistency_button);
		// x becomes the first open cell (layer -1) holding at least two candidates, so a wrong
		// digit can be entered there.
		int x = 0;
		while (st.getLayerValues()[x] != -1 || Integer.bitCount(st.getMaskValues()[x]) < 2) x++;
		// With 100 points the costs can be read off the asserts: the accuracy check takes 45 (100
		// to 55), grids take 20 (55 to 35) and the consistency check takes 12 (35 to 23).
		set.points = 100;
		touch(s, x);
		var sel = s.getCompanion().getMaskSelector();
		// solution % 9 + 1 is the next digit round the cycle and never the solution itself: 9
		// gives 1 and 4 gives 5. The accuracy check then marks the cell with state 3.
		sel.selectItem(st.getSolution()[x] % 9 + 1, true);
		acc.performClick();
		assertEquals(55, set.points);
		assertEquals(3, s.getBoardView().getCellState(x));
		// Clearing the cell gives the grids action an empty cell to fill.
		sel.selectItem(0, true);
		grids.performClick();
		assertEquals(35, set.points);
		cons.performClick();
		assertEquals(23, set.points);

		// With 10 points the 20-point grids action is refused with a message and leaves the
		// cleared cell empty. A long press for automatic consistency also stays off and charges
		// nothing.
		set.points = 10;
		sel.selectItem(0, true);
		grids.performClick();
		assertEquals("Not enough points: this costs 20 points.", toast(a));
		assertEquals(0, st.getMaskValues()[x]);
		cons.performLongClick();
		assertFalse(cons.isSelected() || st.getAutoConsistency());
		assertEquals(10, set.points);
		set.points = 100;
		// A long press with enough points turns automatic grids on, charges 20 and fills the
		// cell's candidates.
		grids.performLongClick();
		assertTrue(grids.isSelected() && st.getAutoGrids() && st.getMaskValues()[x] != 0);
		assertEquals(80, set.points);

		// Broadcasts act only with a matching timestamp pair.
		waitFor(() -> true);
		// The stored values change without a broadcast, so the screen shows 7 points and a hidden
		// time only once a broadcast makes it reread them.
		set.points = 7;
		set.timeVisible = false;
		// The broadcasts go out first without the timestamp extras and then with them; the
		// unstamped ones leave 80 points and a visible time view.
		for (boolean valid : new boolean[] {false, true}) {
			for (String action : new String[] {"PointsChanged", "SettingsChanged"}) {
				Intent i = new Intent("com.calnozo.sudoku." + action).putExtra("com.calnozo.sudoku.Value1", 5L);
				if (valid) IntentTokenHelper.INSTANCE.addTimestampExtras(a, i);
				a.sendBroadcast(i);
			}
			// An always-true waitFor idles the main looper once, which delivers the broadcasts.
			waitFor(() -> true);
			assertEquals(valid ? "Points: 7" : "Points: 80", txt(a.findViewById(R.id.pointsView)));
			assertEquals(valid ? View.INVISIBLE : View.VISIBLE, s.topBar.timeView.getVisibility());
		}
		end(c);
	}

	@Test
	public void stateSaveLoadAndPropagation() {
		byte[] givens = GRID.clone();
		// Every even index is cleared, which leaves 18 open cells.
		for (int i = 0; i < 36; i += 2) givens[i] = 0;
		PuzzleState p = new PuzzleState();
		p.setStartWithGrids(true);
		p.startPuzzle(BoardSize.SMALL, 1, new kotlin.Pair<>(givens, GRID));
		p.selectCell(0);
		p.setValueAtSelection((short) 1);
		short[] before = p.getMaskValues().clone();
		// Without applying, propagation here returns -1 and changes no mask. Applying returns a
		// positive count, and a dry run after that returns 0.
		assertEquals(-1, p.propagateConstraints(false));
		assertArrayEquals(before, p.getMaskValues());
		assertTrue(p.propagateConstraints(true) > 0);
		assertEquals(0, p.propagateConstraints(false));

		// The snapshot holds the state from before cell 2 is set and survives save and load. Undo
		// on the loaded copy therefore returns to cell 0 selected and cell 2 open.
		p.pushSnapshot();
		p.selectCell(2);
		p.setValueAtSelection((short) 4);
		p.setAutoGrids(true);
		p.save(RuntimeEnvironment.getApplication());
		PuzzleState q = new PuzzleState();
		q.load(RuntimeEnvironment.getApplication());
		assertEquals(List.of(BoardSize.SMALL, 1, 2), List.of(q.getStyle(), q.getDifficulty(), q.selLocation));
		assertArrayEquals(p.getMaskValues(), q.getMaskValues());
		assertArrayEquals(p.getLayerValues(), q.getLayerValues());
		assertArrayEquals(GRID, q.getSolution());
		assertTrue(q.getAutoGrids() && !q.getAutoConsistency() && q.getStartWithGrids());
		q.undo(); // back to the saved snapshot
		assertEquals(List.of(0, (short) 1, (byte) -1, 1), List.of(q.selLocation, q.getMaskValues()[0], q.getLayerValues()[2], q.nextLayer()));
	}

	@Test
	public void layoutAndSolver() throws InterruptedException {
		BoardLayout lay = new BoardLayout(BoardSize.SMALL);
		short[] m = new short[36];
		// Each cell gets the single bit of its digit, with digit d as bit d - 1.
		for (int i = 0; i < 36; i++) m[i] = (short) (1 << GRID[i] - 1);
		m[0] = 0b11; // digit 1 fits only cell 0 of row 0
		var hs = lay.findHiddenSingles(m);
		assertEquals(1, hs.size());
		assertEquals(List.of(0, (byte) 1, 3), List.of(hs.get(0).getFirst(), hs.get(0).getSecond(), hs.get(0).getThird()[3]));

		byte[] layers = new byte[36];
		layers[0] = -1;
		// Only cell 0 is open (layer -1) and it holds candidates 1 and 2, so only cell 0 loses a
		// candidate: 2 already stands in cell 1 of its row.
		assertEquals(Set.of(0), new HashSet<>(lay.findEliminations(m, layers, null)));
		m[0] = 1;
		assertTrue(lay.findEliminations(m, layers, null).isEmpty());
		layers[1] = -1; // cell 1 open too, its digit 2 its only candidate: checked around cell 1,
		assertTrue(lay.findEliminations(m, layers, 1).isEmpty()); // cell 0 has nothing left to lose
		List<?>[] top = new List<?>[1]; // the top bit of a mask: a hang before the mend
		// The call runs on a daemon thread that is joined for at most five seconds, so a call that
		// never returns fails the assert instead of blocking the run. Positions count from 1, so
		// 0x8001 gives 1 and 16.
		Thread bits = new Thread(() -> top[0] = app.util.MiscUtils.bitPositions((short) 0x8001));
		bits.setDaemon(true);
		bits.start();
		bits.join(5000);
		assertEquals(List.of((byte) 1, (byte) 16), top[0]);
		m[5] = 1; // a second 1 in row 0, column 5, box 1
		// With layers null every cell is checked. The second 1, in cell 5, clashes with cell 0 in
		// row 0, with cell 9 (row 1, column 3) in box 1 and with cell 23 (row 3) in column 5, and
		// cell 5 itself is hit as well.
		assertEquals(Set.of(0, 5, 9, 23), new HashSet<>(lay.findEliminations(m, null, null)));

		app.asset.Solver solver = new app.asset.Solver(BoardSize.SMALL);
		byte[] g = GRID.clone();
		g[0] = g[3] = g[6] = g[9] = 0; // 1 and 4 may swap
		// solveCandidates returns at most the given number of solutions: the swap gives exactly 2
		// and the empty grid is cut off at 3. A 2 in cell 0 clashes with the 2 in cell 1 of its
		// row, which leaves none.
		assertEquals(2, solver.solveCandidates(g, 10).length);
		assertEquals(3, solver.solveCandidates(new byte[36], 3).length);
		g[0] = 2;
		assertEquals(0, solver.solveCandidates(g, 10).length);
	}
}
