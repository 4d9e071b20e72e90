package play.tasks;

/**
 * Listener called when a {@link Task} completes.
 *
 * @param <ResultT> The type of the completion result.
 */
public interface OnCompleteListener<ResultT> {
    /**
     * Called at most once per enqueue, because the queue removes each listener before calling it.
     */
    void onComplete(Task<ResultT> task);
}
