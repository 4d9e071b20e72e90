package app.asset;

import play.tasks.TaskRuntimeException;

/**
 * Thrown by Task.getResult when the task failed; the cause is the task's exception.
 */
public final class TaskExecutionException extends TaskRuntimeException {
    public TaskExecutionException(Throwable cause) {
        super(cause);
    }
}
