package play.review.errors;

import java.util.HashMap;
import java.util.Map;

// Messages and status names for the review error codes
public final class ReviewErrorMessages {

	// region Members

	public static final Map messages;
	public static final Map statusCodes;

	// endregion
	// region Construction

	static {
		messages = new HashMap();
		statusCodes = new HashMap();

		// Both maps are keyed by the same negative codes, so a code added to one map needs a
		// matching entry in the other.
		Integer play_store_not_found = -1;
		messages.put(play_store_not_found, "The Play Store app is either not installed or not the official version.");

		Integer invalid_request = -2;
		messages.put(invalid_request, "Call first requestReviewFlow to get the ReviewInfo.");

		statusCodes.put(play_store_not_found, "PLAY_STORE_NOT_FOUND");
		statusCodes.put(invalid_request, "INVALID_REQUEST");
	}

	// endregion
}
