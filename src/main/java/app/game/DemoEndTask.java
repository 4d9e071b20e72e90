package app.game;

import com.calnozo.sudoku.DemoActivity;

/**
 * Ends a demo once its summary is posted. Solved or not (an unsolved run shows the restored
 * solution), the demo's puzzle then counts as solved, so resuming the screen no longer restarts
 * the timer, the time view is no longer driven by the setting, and no other generation starts by
 * itself; the again button starts the next demo.
 */
public final class DemoEndTask implements Runnable {
    public final DemoActivity activity;

    public DemoEndTask(DemoActivity demoActivity) {
        this.activity = demoActivity;
    }

    @Override
    public final void run() {
        this.activity.gameStatus.solved = true;
    }
}
