/*
 * Queues completion listeners lazily and runs them first in, first out; the running flag lets only
 * one drain loop run at a time, while other callers return early.
 */
package play.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

public final class ListenerQueue<ResultT> {

	public final Object lock = new Object();

	public Queue<OnCompleteListener<ResultT>> pending;
	public boolean running;

	public final void enqueue(OnCompleteListener<ResultT> listener) {
		synchronized (lock) {
			if (pending == null) {
				pending = new ArrayDeque<>();
			}
			pending.add(listener);
		}
	}

	public final void drain(Task<ResultT> task) {
		synchronized (lock)
		{
			if ( (pending != null) && !running) {
				running = true;
			} else {
				// No listeners queued, or another call is already draining them
				return;
			}
		}

		while (true) {
			OnCompleteListener<ResultT> next;
			synchronized (lock) {
				next = pending.poll();
				if (next == null)
				{
					running = false;
					return;
				}
			}
			// Called outside the lock, so listeners enqueued during the call are picked up by this
			// same loop.
			next.onComplete(task);
		}
	}
}
