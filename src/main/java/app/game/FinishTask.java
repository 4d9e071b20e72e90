/*
 * When invoked, calls layerDown on the screen, then restarts the top-bar timer unless the board is
 * hidden.
 */
package app.game;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FinishTask extends Lambda<Unit> implements Function0<Unit> {
    public final GameScreen screen;

    public FinishTask(GameScreen gameScreen) {
        super(0);
        this.screen = gameScreen;
    }

    @Override
    public Unit invoke() {
        this.screen.layerDown();
        if (!this.screen.boardHidden) {
            this.screen.topBar.startTimer();
        }
        return Unit.INSTANCE;
    }
}
