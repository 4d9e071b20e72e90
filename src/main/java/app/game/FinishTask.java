package app.game;

import a0.a_2;
import b0.e_2;
import v.c_2;

/**
 * Task that drops a layer and then restarts the timer, unless the board is hidden.
 */
public final class FinishTask extends e_2 implements a_2 {
    public final GameScreen screen;

    public FinishTask(GameScreen gameScreen) {
        super(0);
        this.screen = gameScreen;
    }

    @Override
    public Object a() {
        // The layer drops first. The timer resumes only while the board is visible.
        this.screen.layerDown();
        if (!this.screen.boardHidden) {
            this.screen.topBar.startTimer();
        }
        return c_2.a;
    }
}
