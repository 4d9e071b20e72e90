/*
 * Pairs a listener with an executor so a task's ListenerQueue can call it; onComplete checks the
 * task's state and the listener, then hands a ListenerDispatch to that executor.
 */
package play.tasks;

import java.util.concurrent.Executor;

/**
 * Adapts one of three listener types to OnCompleteListener; kind decides which completion states
 * dispatch and which ListenerDispatch code (8, 9 or 10) runs.
 */
public final class TaskListenerWrapper<ResultT> implements OnCompleteListener<ResultT> {
	// 0: OnSuccessListener, 1: OnFailureListener, 2: OnCanceledListener
	public final int kind;
	public final Executor executor;
	public final Object listener;
	public final Object lock = new Object();

	public TaskListenerWrapper(Executor executor, OnSuccessListener<? super ResultT> listener) {
		this.kind = 0;
		this.executor = executor;
		this.listener = listener;
	}

	public TaskListenerWrapper(Executor executor, OnFailureListener listener) {
		this.kind = 1;
		this.executor = executor;
		this.listener = listener;
	}

	public TaskListenerWrapper(Executor executor, OnCanceledListener<? super ResultT> listener) {
		this.kind = 2;
		this.executor = executor;
		this.listener = listener;
	}

	@Override
	public final void onComplete(Task<ResultT> task) {
		switch (kind) {
			// Kind 0 dispatches on every completion, whether or not the task succeeded.
			case 0:
				// The listener is checked under the wrapper's own lock, and the executor is called
				// only after that lock is released.
				synchronized (lock) {
					if (listener == null) {
						return;
					}
				}
				executor.execute(new ListenerDispatch(this, task, 8));
				return;
			// Kind 1 dispatches only when isSuccessful is false, that is, when the task holds an
			// exception.
			case 1:
				if (!task.isSuccessful()) {
					synchronized (lock) {
						if (listener == null) {
							return;
						}
					}
					executor.execute(new ListenerDispatch(this, task, 9));
				}
				return;
			// Kind 2, and any other kind value, dispatches only when the task succeeded.
			default:
				if (task.isSuccessful()) {
					synchronized (lock) {
						if (listener == null) {
							return;
						}
					}
					executor.execute(new ListenerDispatch(this, task, 10));
				}
				return;
		}
	}
}
