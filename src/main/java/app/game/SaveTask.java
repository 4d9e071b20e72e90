package app.game;

import a0.a_2;
import b0.e_2;
import v.c_2;

public final class SaveTask extends e_2 implements a_2 {
    public final GameScreen screen;

    public SaveTask(GameScreen gameScreen) {
        super(0);
        this.screen = gameScreen;
    }

    @Override
    public Object a() {
        // Saving runs on its own thread so the UI thread isn't blocked while the state is written.
        new Thread(new SaveGameRunnable(this.screen)).start();
        return c_2.a;
    }
}
