/*
 * Restarts the screen's top-bar timer when invoked as a no-argument Kotlin function, but only
 * while the board is not hidden.
 */
package app.game;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NotifyTask extends Lambda<Unit> implements Function0<Unit> {
    public final GameScreen screen;

    public NotifyTask(GameScreen gameScreen) {
        super(0);
        this.screen = gameScreen;
    }

    @Override
    public Unit invoke() {
        if (!this.screen.boardHidden) {
            this.screen.topBar.startTimer();
        }
        return Unit.INSTANCE;
    }
}
