package play.tasks;

/** Listener called when a Task fails. */
public interface OnFailureListener {
	/**
	 * Called if the Task is not successful due to an error corresponding to
	 * the passed-in {@link Exception}.
	 *
	 * @param e the failure reason
	 */
	void onFailure(Exception e);
}
