/*
 * Wraps a Runnable and forwards run to it; DemoThread uses it for most of its UI posts.
 */
package app.game;

public final class PostRunnable implements Runnable {
    public final Runnable action;

    public PostRunnable(Runnable runnable) {
        this.action = runnable;
    }

    @Override
    public final void run() {
        this.action.run();
    }
}
