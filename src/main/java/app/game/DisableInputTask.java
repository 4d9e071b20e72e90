package app.game;

import a0.a_2;
import b0.e_2;
import v.c_2;

public final class DisableInputTask extends e_2 implements a_2 {
    public final GameScreen screen;

    public DisableInputTask(GameScreen gameScreen) {
        super(0);
        this.screen = gameScreen;
    }

    @Override
    public Object a() {
        // The only action is ending the game with false. No other state is touched here.
        this.screen.onGameEnd(false);
        return c_2.a;
    }
}
