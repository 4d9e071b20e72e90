/*
 * Makes the screen's message view invisible (visibility 4), which keeps its layout space.
 */
package app.game;

public final class HideViewLaterRunnable implements Runnable {
    public final GameScreen screen;

    public HideViewLaterRunnable(GameScreen gameScreen) {
        this.screen = gameScreen;
    }

    @Override
    public final void run() {
        this.screen.messageView.setVisibility(4);
    }
}
