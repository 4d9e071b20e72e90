/*
 * Starts a new thread running SaveGameRunnable, so invoking it returns at once instead of waiting
 * for the save.
 */
package app.game;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SaveTask extends Lambda<Unit> implements Function0<Unit> {
    public final GameScreen screen;

    public SaveTask(GameScreen gameScreen) {
        super(0);
        this.screen = gameScreen;
    }

    @Override
    public Unit invoke() {
        new Thread(new SaveGameRunnable(this.screen)).start();
        return Unit.INSTANCE;
    }
}
