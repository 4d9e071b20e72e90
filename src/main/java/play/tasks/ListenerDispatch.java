package play.tasks;

/**
 * Posted by TaskListenerWrapper to its executor; calls the wrapped listener. Code 8 hands an
 * OnSuccessListener the task, 9 an OnFailureListener the task's exception and 10 an
 * OnCanceledListener the task's result.
 */
public final class ListenerDispatch implements Runnable {
	public final TaskListenerWrapper wrapper;
	public final Task task;
	public final int code;

	public ListenerDispatch(TaskListenerWrapper wrapper, Task task, int code) {
		this.wrapper = wrapper;
		this.task = task;
		this.code = code;
	}

	@Override
	public final void run() {
		Object listener;
		synchronized (wrapper.lock) {
			listener = wrapper.listener;
		}
		if (listener == null) {
			return;
		}
		switch (code) {
			case 8:
				((OnSuccessListener) listener).onSuccess(task);
				return;
			case 9:
				Exception exception;
				synchronized (task.lock) {
					exception = task.exception;
				}
				((OnFailureListener) listener).onFailure(exception);
				return;
			default:
				((OnCanceledListener) listener).onSuccess(task.getResult());
		}
	}
}
