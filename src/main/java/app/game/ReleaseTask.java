package app.game;

import a0.a_2;
import b0.e_2;
import v.c_2;

public final class ReleaseTask extends e_2 implements a_2 {
    public final GameScreen screen;

    public ReleaseTask(GameScreen gameScreen) {
        super(0);
        this.screen = gameScreen;
    }

    @Override
    public Object a() {
        // No timer restart while the board is hidden. Otherwise the timer resumes here.
        if (!this.screen.boardHidden) {
            this.screen.topBar.startTimer();
        }
        return c_2.a;
    }
}
