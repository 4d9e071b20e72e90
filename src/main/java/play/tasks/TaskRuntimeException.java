package play.tasks;

/** Base class for task runtime exceptions. */
public abstract class TaskRuntimeException extends RuntimeException {
	/**
	 * Unchecked, so subclasses propagate without throws clauses.
	 */
	public TaskRuntimeException(String message) {
	    super(message);
    }

    public TaskRuntimeException(Throwable cause) {
		super(cause);
	}
}
