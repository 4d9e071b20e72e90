// Stand-in for Play Core's connection to the store's review service: send runs a request against
// the bound service and completes the given task. Never created here (no Play Store).
package com.google.android.play.core.review;

import play.tasks.TaskCompletionSource;

public interface ReviewServiceClient {
    void send(Runnable request, TaskCompletionSource<?> completion);
}
