/*
 * Plays a solving demonstration on a background thread. Each pass propagates constraints on the
 * shared PuzzleState and collects the unfilled cells with the fewest candidates. It then uses the
 * first of these that applies: backtracking on a conflict, single-candidate cells, hidden singles,
 * naked subsets, or a guess that opens a new layer. State changes are made on this thread, while
 * the matching redraws are posted to the activity's UI thread, with sleeps between steps for
 * pacing. Every post and sleep is bracketed by waitIfPaused, so a non-null pauseLock halts the
 * demo at the next step. When no cell qualifies or backtracking runs out, the loop ends, the
 * solution is applied if still unsolved, and a per-method summary is shown.
 */
package app.game;

import android.content.res.Resources;

import com.calnozo.sudoku.DemoActivity;
import com.calnozo.sudoku.R;
import com.calnozo.sudoku.ui.board.BoardGame;
import com.calnozo.sudoku.ui.companions.DemoCompanion;
import com.calnozo.sudoku.ui.topBar.TopBarWithTime;

import app.asset.SolutionMethods;
import app.clicks.DemoCompanionClickListener;
import app.util.MiscUtils;

import billing.SoundEffects;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.random.Random;
import kotlin.ranges.IntRange;

import sudoku.game.BoardSize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class DemoThread extends Thread {
    /**
     * Target of the UI posts; display changes reach the board through its runOnUiThread.
     */
    public DemoActivity activity;
    public final BoardSize board;
    /**
     * When non-null, waitIfPaused blocks on this object until it is notified; null lets the demo
     * run on without stopping.
     */
    public Object pauseLock;
    /**
     * Puzzle state advanced by this thread; its masks, layer values and selection drive every
     * decision in run.
     */
    public final PuzzleState state;

    @Override
    public void run() {
        // An InterruptedException from any sleep or paused wait ends run quietly, skipping the
        // final solution and summary steps.
        try {
            // Solver built once per run and queried for the conflict, hidden-single and
            // naked-subset steps from the current masks.
            BoardLayout solver = new BoardLayout(this.board);
            // Each iteration is one pass; a step that changes the board continues with a fresh
            // pass, and breaking out ends the demo.
            search:
            while (true) {
                // Constraint propagation runs at the start of every pass, before the cells are
                // scanned.
                this.state.propagateConstraints(true);
                Runnable refresh = new Runnable() {
                    @Override
                    public final void run() {
                        DemoThread.this.activity.refreshBoard();
                    }
                };
                // Posting returns at once, so the sleep that follows is what gives the user time
                // to see the refresh.
                this.activity.runOnUiThread(new PostRunnable(refresh));
                // Waiting both before and after the delay lets a pause take effect on either side
                // of it.
                waitIfPaused();
                Thread.sleep(2000L);
                waitIfPaused();
                // Collect the unfilled cells with the fewest remaining candidates.
                ArrayList fewestCells = new ArrayList();
                int fewestCount = Integer.MAX_VALUE;
                // cellOrder is an inclusive range; if first is greater than last the scan is
                // skipped and fewestCount stays at MAX_VALUE.
                IntRange cells = this.board.cellOrder;
                int cellIndex = cells.getFirst();
                int end = cells.getLast();
                if (cellIndex <= end) {
                    while (true) {
                        int next = cellIndex + 1;
                        short mask = this.state.getMaskValues()[cellIndex];
                        // count is the number of candidate bits still set in the cell's mask.
                        int count = MiscUtils.bitCount(mask);
                        // A cell with exactly one candidate qualifies only if its layer value is
                        // negative; cells with zero or several candidates qualify whenever their
                        // count is not above the current minimum. Example: counts 3, 2, 1 (layer
                        // 0), 2 leave fewestCount 2 with two entries.
                        if (count <= fewestCount && (count != 1 || this.state.getLayerValues()[cellIndex] < 0)) {
                            // A strictly smaller count restarts the list, so ties accumulate and
                            // the list holds only cells whose count equals fewestCount.
                            if (count < fewestCount) {
                                fewestCells.clear();
                                fewestCount = count;
                            }
                            // The mask is stored with the index so the guess step can choose a
                            // candidate without reading the state again.
                            fewestCells.add(new Pair(Integer.valueOf(cellIndex), Short.valueOf(mask)));
                        }
                        if (cellIndex == end) {
                            break;
                        }
                        cellIndex = next;
                    }
                }
                Runnable refreshAgain = new Runnable() {
                    @Override
                    public final void run() {
                        DemoThread.this.activity.refreshBoard();
                    }
                };
                this.activity.runOnUiThread(new PostRunnable(refreshAgain));
                waitIfPaused();
                Thread.sleep(2000L);
                waitIfPaused();
                // MAX_VALUE means no cell qualified and the pass goes straight to the final check;
                // otherwise fewestCells is non-empty.
                if (fewestCount != Integer.MAX_VALUE) {
                    Collection collection;
                    // Zero-candidate cells are the conflict themselves; otherwise the solver's
                    // findEliminations result is used as the conflict set, and an empty result
                    // means the pass goes on to deductions.
                    if (fewestCount == 0) {
                        ArrayList cellIndices = new ArrayList(CollectionsKt.collectionSizeOrDefault(fewestCells, 10));
                        collection = cellIndices;
                        for (Pair pair : (ArrayList<Pair>) fewestCells) {
                            cellIndices.add(Integer.valueOf(((Number) pair.getFirst()).intValue()));
                        }
                    } else {
                        collection = solver.findEliminations(this.state.getMaskValues(), this.state.getLayerValues(), null);
                    }
                    // A non-empty set leads either to a fresh pass with the next untried candidate
                    // or, when no selection or matching digit remains, out of the demo loop.
                    if (!collection.isEmpty()) {
                        // Inconsistent board: undo layers until an untried candidate of the guessed cell remains.
                        while (true) {
                            // Effectively final copy so the posted runnable can capture the
                            // conflict cells.
                            final Collection conflicts = collection;
                            Runnable showInconsistency = new Runnable() {
                                @Override
                                public final void run() {
                                    DemoActivity demoActivity = DemoThread.this.activity;
                                    demoActivity.soundEffector.playTone(SoundEffects.Tone.LayerDown, null);
                                    DemoCompanion companion = demoActivity.companion;
                                    Resources resources = companion.getContext().getResources();
                                    companion.titleView.setText(resources.getText(R.string.titleInconsistency));
                                    companion.descriptionView.setText(resources.getText(R.string.descriptionInconsistency));
                                    demoActivity.highlightCells(CollectionsKt.toIntArray(conflicts), true);
                                }
                            };
                            this.activity.runOnUiThread(new PostRunnable(showInconsistency));
                            waitIfPaused();
                            Thread.sleep(1200L);
                            waitIfPaused();
                            // After undo, the selection names the cell whose earlier choice is
                            // revisited.
                            this.state.undo();
                            PuzzleState current = this.state;
                            final Integer selected = current.selLocation;
                            // With no selected cell there is nothing left to retry, so the demo
                            // stops and the solution is applied at the end.
                            if (selected == null) {
                                break;
                            }
                            // The lowest set bit position of the selected cell's mask, read before
                            // the cell is cleared, is taken as the digit already tried there.
                            int digit = MiscUtils.trailingZeroCount(current.getMaskValues()[selected.intValue()]);
                            // Clearing the cell and propagating again yields its candidate mask,
                            // from which the next alternative is chosen.
                            this.state.setValueAtSelection((short) 0);
                            this.state.propagateConstraints(true);
                            Short value = this.state.getSelectedValue();
                            Intrinsics.checkNotNull(value);
                            // Candidates are the bit positions of that mask in the order
                            // bitPositions returns them; the tried digit's index marks where the
                            // alternatives resume.
                            List candidates = MiscUtils.bitPositions(value);
                            Byte digitByte = (byte) digit;
                            ArrayList candidateList = (ArrayList) candidates;
                            int indexOf = candidateList.indexOf(digitByte);
                            // If the tried digit is not among the candidates there is nothing to
                            // step past, and the demo ends.
                            if (indexOf < 0) {
                                break;
                            }
                            Runnable stepBack = new Runnable() {
                                @Override
                                public final void run() {
                                    DemoActivity demoActivity = DemoThread.this.activity;
                                    demoActivity.showMethodProgress(4, false);
                                    demoActivity.refreshBoard();
                                    demoActivity.highlightCells(null, true);
                                    demoActivity.updateDifficultySelection();
                                }
                            };
                            this.activity.runOnUiThread(new PostRunnable(stepBack));
                            waitIfPaused();
                            int size = candidateList.size();
                            // Example: candidates [2, 5, 7] with 5 tried give index 2, so 7 is
                            // placed and, being the last candidate, no snapshot is pushed. With 2
                            // tried, 5 is placed and a snapshot is kept because 7 is still
                            // untried.
                            if (++indexOf < size) {
                                this.state.setValueAtSelection(MiscUtils.powerOfTwo(((Number) candidateList.get(indexOf)).byteValue()));
                                if (indexOf < --size) {
                                    // A snapshot is pushed only while untried candidates remain
                                    // after this one, so a later undo can come back here.
                                    this.state.pushSnapshot();
                                }
                                Thread.sleep(600L);
                                waitIfPaused();
                                Runnable tryNext = new Runnable() {
                                    @Override
                                    public final void run() {
                                        DemoActivity demoActivity = DemoThread.this.activity;
                                        demoActivity.showMethodProgress(4, true);
                                        demoActivity.refreshBoard();
                                        demoActivity.updateDifficultySelection();
                                        demoActivity.refreshCell(selected);
                                    }
                                };
                                this.activity.runOnUiThread(new PostRunnable(tryNext));
                                waitIfPaused();
                                // The alternative is now in place, so a fresh pass propagates from
                                // it.
                                continue search;
                            }
                            // Candidates are exhausted for this cell: after the delay the conflict
                            // is shown again and one more layer is undone.
                            Thread.sleep(1500L);
                            waitIfPaused();
                        }
                        // Reached only when the inner loop breaks; the demo ends instead of moving
                        // on to deductions on an inconsistent board.
                        break;
                    }
                    // found is new each pass and shared with the posted runnables, which read it
                    // when they run so that the method progress is announced only for the pass's
                    // first step.
                    final Ref.BooleanRef found = new Ref.BooleanRef();
                    // Cells with one candidate and a negative layer value are selected and
                    // highlighted one at a time, and no value is written in this branch.
                    // fewestCells is non-empty whenever fewestCount is 1, so this branch always
                    // ends the pass.
                    if (fewestCount == 1) {
                        for (Pair pair : (ArrayList<Pair>) fewestCells) {
                            final int cell = ((Number) pair.getFirst()).intValue();
                            // The selection is set before the post so the refresh shows this cell.
                            this.state.selectCell(cell);
                            Runnable announce = new Runnable() {
                                @Override
                                public final void run() {
                                    DemoActivity demoActivity = DemoThread.this.activity;
                                    if (!found.element) {
                                        demoActivity.showMethodProgress(1, true);
                                    }
                                    demoActivity.refreshBoard();
                                    demoActivity.highlightCells(null, false);
                                }
                            };
                            this.activity.runOnUiThread(new PostRunnable(announce));
                            waitIfPaused();
                            Thread.sleep(600L);
                            waitIfPaused();
                            Runnable mark = new Runnable() {
                                @Override
                                public final void run() {
                                    DemoActivity demoActivity = DemoThread.this.activity;
                                    demoActivity.refreshCell(cell);
                                    demoActivity.highlightCells(new int[]{cell}, false);
                                }
                            };
                            this.activity.runOnUiThread(new PostRunnable(mark));
                            waitIfPaused();
                            Thread.sleep(1500L);
                            waitIfPaused();
                            found.element = true;
                        }
                        if (found.element) {
                            continue;
                        }
                    }
                    // Shuffled so repeated demos vary the order; each triple holds the cell, the
                    // bit position to place, and the region cells to highlight.
                    for (Triple triple : MiscUtils.shuffledCopy(solver.findHiddenSingles(this.state.getMaskValues()))) {
                        // nextInt(7) returns 0 to 6, so values 0 to 2 skip the step, about 3 in 7.
                        // If every step is skipped, found stays false and the pass falls through
                        // to naked subsets or a guess.
                        if (Random.Default.nextInt(7) < 3) {
                            continue;
                        }
                        final int cell = ((Number) triple.getFirst()).intValue();
                        this.state.selectCell(cell);
                        final int[] region = (int[]) triple.getThird();
                        Runnable announce = new Runnable() {
                            @Override
                            public final void run() {
                                DemoActivity demoActivity = DemoThread.this.activity;
                                if (!found.element) {
                                    demoActivity.showMethodProgress(2, true);
                                }
                                demoActivity.refreshBoard();
                                demoActivity.highlightCells(region, false);
                                demoActivity.refreshCell(cell);
                            }
                        };
                        this.activity.runOnUiThread(new PostRunnable(announce));
                        waitIfPaused();
                        Thread.sleep(600L);
                        waitIfPaused();
                        // The value is written after the announcement and delay, so the region is
                        // highlighted before the digit appears.
                        this.state.setValueAtSelection(MiscUtils.powerOfTwo(((Number) triple.getSecond()).byteValue()));
                        Runnable show = new Runnable() {
                            @Override
                            public final void run() {
                                DemoActivity demoActivity = DemoThread.this.activity;
                                demoActivity.highlightCells(region, false);
                                demoActivity.refreshCell(cell);
                            }
                        };
                        this.activity.runOnUiThread(new PostRunnable(show));
                        waitIfPaused();
                        Thread.sleep(1500L);
                        waitIfPaused();
                        found.element = true;
                    }
                    if (found.element) {
                        continue;
                    }
                    // Each triple holds the subset's digit mask, the subset cells to highlight,
                    // and the cells whose masks lose those digits.
                    for (Triple subsetStep : MiscUtils.shuffledCopy(solver.findNakedSubsets(this.state.getMaskValues()))) {
                        short subsetDigits = ((Number) subsetStep.getFirst()).shortValue();
                        final int[] subset = (int[]) subsetStep.getSecond();
                        Runnable announce = new Runnable() {
                            @Override
                            public final void run() {
                                DemoActivity demoActivity = DemoThread.this.activity;
                                if (!found.element) {
                                    demoActivity.showMethodProgress(3, true);
                                }
                                demoActivity.highlightCells(subset, false);
                            }
                        };
                        this.activity.runOnUiThread(new PostRunnable(announce));
                        waitIfPaused();
                        Thread.sleep(1500L);
                        waitIfPaused();
                        // The complement keeps every digit outside the subset, and ANDing a mask
                        // with it strips the subset digits.
                        short remainingDigits = (short) (~subsetDigits);
                        for (final int cell : (int[]) subsetStep.getThird()) {
                            short oldMask = this.state.getMaskValues()[cell];
                            short newMask = (short) (oldMask & remainingDigits);
                            // Only a removal that leaves exactly one candidate is written to the
                            // state. Example: mask 0b0110 with subset digits 0b0100 becomes 0b0010
                            // and is placed; a mask still holding two bits stays unchanged.
                            if (oldMask != newMask && MiscUtils.bitCount(newMask) == 1) {
                                // Selected on this thread, so the value written below lands in this
                                // cell however late the UI step runs.
                                this.state.selectCell(cell);
                                Runnable select = new Runnable() {
                                    @Override
                                    public final void run() {
                                        DemoThread.this.activity.highlightCells(null, false);
                                    }
                                };
                                this.activity.runOnUiThread(new PostRunnable(select));
                                waitIfPaused();
                                Thread.sleep(600L);
                                waitIfPaused();
                                this.state.setValueAtSelection(newMask);
                                Runnable mark = new Runnable() {
                                    @Override
                                    public final void run() {
                                        DemoActivity demoActivity = DemoThread.this.activity;
                                        demoActivity.refreshCell(cell);
                                        demoActivity.refreshBoard();
                                        demoActivity.highlightCells(null, false);
                                    }
                                };
                                this.activity.runOnUiThread(new PostRunnable(mark));
                                waitIfPaused();
                                // Set only when a value was placed, so a subset that places
                                // nothing lets the pass fall through to guessing.
                                found.element = true;
                            }
                        }
                        Thread.sleep(1500L);
                        waitIfPaused();
                    }
                    if (found.element) {
                        continue;
                    }
                    // No deduction found: guess a candidate of a random cell.
                    Pair guessed = (Pair) CollectionsKt.random(fewestCells, Random.Default);
                    final int guessCell = ((Number) guessed.getFirst()).intValue();
                    this.state.selectCell(guessCell);
                    // The first position returned by bitPositions is guessed; backtracking later
                    // moves to the following positions in the same order.
                    byte byteValue = ((Number) ((ArrayList) MiscUtils.bitPositions(((Number) guessed.getSecond()).shortValue())).get(0)).byteValue();
                    Runnable guess = new Runnable() {
                        @Override
                        public final void run() {
                            DemoActivity demoActivity = DemoThread.this.activity;
                            if (!found.element) {
                                demoActivity.showMethodProgress(4, true);
                            }
                            demoActivity.refreshBoard();
                            demoActivity.refreshCell(guessCell);
                            demoActivity.highlightCells(null, true);
                        }
                    };
                    this.activity.runOnUiThread(new PostRunnable(guess));
                    waitIfPaused();
                    this.state.setValueAtSelection(MiscUtils.powerOfTwo(byteValue));
                    // The snapshot is taken after the guess is written, and the backtracking path
                    // reads the guessed digit back from the selected cell after undo; when
                    // canAddLayer is false no layer is opened.
                    if (this.state.canAddLayer()) {
                        this.state.pushSnapshot();
                        Thread.sleep(600L);
                        waitIfPaused();
                        Runnable newLayer = new Runnable() {
                            @Override
                            public final void run() {
                                DemoActivity demoActivity = DemoThread.this.activity;
                                demoActivity.updateDifficultySelection();
                                demoActivity.refreshCell(guessCell);
                                demoActivity.highlightCells(null, true);
                            }
                        };
                        this.activity.runOnUiThread(new PostRunnable(newLayer));
                        waitIfPaused();
                    }
                    Thread.sleep(1500L);
                    waitIfPaused();
                    continue;
                }
                // Reached when no cell qualified; solved is set only if the filled board checks
                // out.
                if (this.state.isFilledCorrectly()) {
                    this.state.solved = true;
                }
                break;
            }
            PuzzleState finalState = this.state;
            // Captured before the post so the runnable knows whether applySolution filled the
            // board.
            final boolean unsolved = !finalState.solved;
            if (unsolved) {
                // Fills the board when the demo ended unsolved, for example after backtracking ran
                // out.
                finalState.applySolution();
            }
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    DemoActivity demoActivity = DemoThread.this.activity;
                    TopBarWithTime topBar = demoActivity.topBar;
                    topBar.stopTimer();
                    // 0 is View.VISIBLE, so the elapsed time is shown alongside the summary.
                    demoActivity.topBar.setTimeViewVisibility(0);
                    demoActivity.gameStatus.selLocation = null;
                    // An unsolved board has just been filled by applySolution and needs redrawing;
                    // a solved one only needs its selection cleared.
                    if (unsolved) {
                        demoActivity.refreshBoard();
                    } else {
                        BoardGame boardView = demoActivity.boardView;
                        boardView.setSelectedLocation(null);
                    }
                    DemoCompanion companion = demoActivity.companion;
                    int[] counts = demoActivity.methodCounts;
                    Resources resources = companion.getContext().getResources();
                    // methodCounts is indexed in SolutionMethods.values() order; zero counts are
                    // left out of the text and total sums the rest.
                    Iterator<IndexedValue<Integer>> iterator = ArraysKt.withIndex(counts).iterator();
                    String summary = "";
                    int total = 0;
                    int shown = 0;
                    while (iterator.hasNext()) {
                        IndexedValue<Integer> entry = iterator.next();
                        int intValue = ((Number) entry.getValue()).intValue();
                        if (intValue == 0) {
                            continue;
                        }
                        total += intValue;
                        // Each entry after the first is preceded by a comma, and a line break is
                        // added before the third, fifth and later odd-numbered entries, giving two
                        // per line. Example: counts {3, 0, 5, 2} put the first and third methods
                        // on one line, the fourth on the next, with total 10.
                        if (shown > 0) {
                            summary = Intrinsics.stringPlus(summary, ", ");
                            if ((shown & 1) == 0) {
                                summary = Intrinsics.stringPlus(summary, "\n");
                            }
                        }
                        String string = resources.getString(SolutionMethods.shortTitleId(SolutionMethods.values()[entry.getIndex()]));
                        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(Solu\u2026Pair.index].shortTitleId)");
                        summary = Intrinsics.stringPlus(summary, resources.getString(R.string.countTemplate, string, Integer.valueOf(intValue)));
                        shown++;
                    }
                    // The title comes from a plural resource chosen by the total of all counts.
                    companion.titleView.setText(resources.getQuantityString(R.plurals.passes, total, Integer.valueOf(total)));
                    companion.descriptionView.setText(summary);
                    companion.viewModel.playTone(SoundEffects.Tone.DemoEnd, 1.0F);
                    companion.againButton.setOnClickListener(new DemoCompanionClickListener(companion));
                    companion.againButton.setVisibility(0);
                }
            });
            new DemoEndTask(this.activity).run();
            return;
        } catch (InterruptedException e) {
        }
    }

    /**
     * pauseLock is left null, so the demo starts unpaused.
     */
    public DemoThread(DemoActivity demoActivity, BoardSize boardSize, PuzzleState puzzleState) {
        Intrinsics.checkNotNullParameter(puzzleState, "state");
        this.activity = demoActivity;
        this.board = boardSize;
        this.state = puzzleState;
    }

    /**
     * pauseLock is read again under its monitor because it can be cleared or replaced between the
     * first read and the lock; only the held lock is waited on. A single notify ends the wait.
     */
    public final void waitIfPaused() throws InterruptedException {
        Object lock = this.pauseLock;
        if (lock != null) {
            synchronized (lock) {
                Object current = this.pauseLock;
                if (current == lock) {
                    lock.wait();
                }
            }
        }
    }
}
