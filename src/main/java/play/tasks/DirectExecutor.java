package play.tasks;

import java.util.concurrent.Executor;

/**
 * An {@code Executor} that runs the provided runnable on the
 * current thread.
 */
public final class DirectExecutor implements Executor {
    @Override
    public final void execute(Runnable command) {
        // Runs synchronously; the caller blocks until the command returns.
        command.run();
    }
}
