package play.tasks;

/**
 * Listener type whose wrapper is dispatched when a Task completes successfully.
 *
 * @param <ResultT> The type of the completion result.
 */
public interface OnCanceledListener<ResultT> {
    void onSuccess(ResultT result);
}
