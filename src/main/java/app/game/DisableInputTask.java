/*
 * Ends the game on the screen by calling onGameEnd with false when invoked as a no-argument Kotlin
 * function.
 */
package app.game;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DisableInputTask extends Lambda<Unit> implements Function0<Unit> {
    public final GameScreen screen;

    public DisableInputTask(GameScreen gameScreen) {
        super(0);
        this.screen = gameScreen;
    }

    @Override
    public Unit invoke() {
        this.screen.onGameEnd(false);
        return Unit.INSTANCE;
    }
}
