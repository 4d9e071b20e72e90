package play.tasks;

public final class TaskCompletionSource<ResultT> {
    public final Task<ResultT> task = new Task<>();

    /**
     * Sets the result of the task.
     *
     * @return {@code true} if the result was set successfully
     *     (i.e., the task was not already complete), {@code false} otherwise
     */
    public final boolean setResult(Object result) {
        // Unlike Task.setResult, a second completion returns false here instead of throwing.
        Task<ResultT> task = this.task;
        // The check and set share the task's lock, so only the first of racing setResult or
        // setException calls wins.
        synchronized (task.lock) {
            if (task.complete) {
                return false;
            }
            task.complete = true;
            task.result = result;
        }
        // Drained after the lock is released, so listeners on other threads can read the task
        // without waiting on it.
        task.listeners.drain(task);
        return true;
    }

    /**
     * Sets the exception of the task.
     *
     * @return {@code true} if the exception was set successfully
     *     (i.e., the task was not already complete), {@code false} otherwise
     */
    public final boolean setException(Exception exception) {
        Task<ResultT> task = this.task;
        synchronized (task.lock) {
            if (task.complete) {
                return false;
            }
            task.complete = true;
            task.exception = exception;
        }
        task.listeners.drain(task);
        return true;
    }
}
