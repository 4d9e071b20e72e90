package play.tasks;

/**
 * Listener called with a {@link Task} once it completes.
 *
 * @param <ResultT> The type of the result returned by the {@code Task}.
 */
public interface OnSuccessListener<ResultT> {
    /**
     * Receives the completed Task itself, not its result value.
     */
    void onSuccess(Task<ResultT> result);
}
