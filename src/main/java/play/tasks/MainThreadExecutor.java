package play.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * An {@code Executor} that runs the provided runnable on the
 * main thread.
 */
public final class MainThreadExecutor implements Executor {
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void execute(Runnable command) {
        // Only queues the command; it runs later on the main looper, never inline.
        handler.post(command);
    }
}
