package app.game;

import a0.a_2;
import b0.e_2;
import v.c_2;

public final class NotifyTask extends e_2 implements a_2 {
    public final GameScreen screen;

    public NotifyTask(GameScreen gameScreen) {
        super(0);
        this.screen = gameScreen;
    }

    @Override
    public Object a() {
        // Resumes the timer only when the board is shown. While the board is hidden, the timer
        // stays stopped.
        if (!this.screen.boardHidden) {
            this.screen.topBar.startTimer();
        }
        return c_2.a;
    }
}
