// Stand-in for Play Core's review exception: carries a review error code (-1: Play Store not
// installed) with its message from ReviewErrorMessages. The second argument is not used here.
package com.google.android.play.core.review;

import play.review.errors.ReviewErrorMessages;

public final class ReviewException extends Exception {
    public final int errorCode;

    public ReviewException(int errorCode, int unused) {
        super(String.valueOf(ReviewErrorMessages.messages.get(errorCode)));
        this.errorCode = errorCode;
    }
}
