package app.game;

import a0.a_2;
import b0.e_2;
import v.c_2;

public final class CompleteTask extends e_2 implements a_2 {
    public final GameScreen screen;

    public CompleteTask(GameScreen gameScreen) {
        super(0);
        this.screen = gameScreen;
    }

    @Override
    public Object a() {
        // The timer restarts only if the board isn't hidden. Otherwise it stays stopped.
        if (!this.screen.boardHidden) {
            this.screen.topBar.startTimer();
        }
        return c_2.a;
    }
}
