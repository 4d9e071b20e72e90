/*
 * Shared executors that post to the main looper or run on the calling thread.
 */
package play.tasks;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    public static final Executor mainExecutor = new MainThreadExecutor();
    public static final Executor directExecutor = new DirectExecutor();
}
