package play.tasks;

import app.asset.TaskExecutionException;

import java.util.concurrent.Executor;

/**
 * Represents the result of an asynchronous operation.
 *
 * <p>The result or exception of the Task is set using setResult or setException.
 * Listeners added using addOnSuccessListener are called once the Task completes.
 */
public final class Task<ResultT> {
    /**
     * Guards complete, result and exception; the listener queue has its own lock.
     */
    public final Object lock = new Object();
    public final ListenerQueue<ResultT> listeners = new ListenerQueue<>();

    public boolean complete;
    public Object result;
    public Exception exception;

    /**
     * Returns the result from a completed Task.
     *
     * @return The result from the completed Task.
     * @throws IllegalStateException if the Task is not yet complete.
     * @throws TaskExecutionException if the Task failed.
     */
    public final ResultT getResult() {
        synchronized (lock)
        {
            if (complete)
            {
                if (exception != null)
                {
                    // A failed task throws here with its exception wrapped, even though complete
                    // is true.
                    throw new TaskExecutionException(exception);
                }
                // Stored as Object, so this cast is unchecked and a wrong type fails at the
                // caller.
                return (ResultT) result;
            }
            else
            {
                throw new IllegalStateException("Task is not yet complete");
            }
        }
    }

    /**
     * Unlike TaskCompletionSource, completing a second time throws IllegalStateException.
     */
    public final void setException(Exception exception) {
        synchronized (lock) {
            if (!complete) {
                complete = true;
                this.exception = exception;
            } else {
                throw new IllegalStateException("Task is already complete");
            }
        }
        listeners.drain(this);
    }

    public final void setResult(Object result) {
        synchronized (lock) {
            if (!complete) {
                complete = true;
                this.result = result;
            } else {
                throw new IllegalStateException("Task is already complete");
            }
        }
        listeners.drain(this);
    }

    /**
     * Add a listener that will be called on the main thread once the Task completes.
     *
     * @param listener the listener to call when the Task completes.
     * @return This Task.
     */
    public final Task<ResultT> addOnSuccessListener(OnSuccessListener<ResultT> listener) {
        Executor executor = TaskExecutors.mainExecutor;
        listeners.enqueue(new TaskListenerWrapper<ResultT>(executor, listener));
        // An already completed task dispatches the new listener right away; otherwise it waits for
        // the drain that completion triggers.
        dispatchIfComplete();
        return this;
    }

    /**
     * Returns whether the Task has completed without an exception.
     *
     * @return {@code true} if the Task is complete and has no exception.
     */
    public final boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    /**
     * Drains outside the lock, so listeners may call isSuccessful or getResult.
     */
    public final void dispatchIfComplete() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        listeners.drain(this);
    }
}
