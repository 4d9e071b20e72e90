// Stand-in for Play Core's "request review flow" call sent to the bound review service. This
// build never has a service (no Play Store), so it is never run and does nothing.
package com.google.android.play.core.review;

import play.tasks.TaskCompletionSource;

public final class RequestReviewCall implements Runnable {
    public RequestReviewCall(ReviewService service, TaskCompletionSource<?> completion, TaskCompletionSource<?> result, int kind) {
    }

    @Override
    public void run() {
    }
}
