// Stand-in for Play Core's review result receiver: the review dialog activity sends its result
// here, which completes the launch task.
package com.google.android.play.core.review;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import play.tasks.TaskCompletionSource;

public final class ReviewResultReceiver extends ResultReceiver {
    public final TaskCompletionSource<?> completion;

    public ReviewResultReceiver(Handler handler, TaskCompletionSource<?> completion) {
        super(handler);
        this.completion = completion;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        completion.setResult(null);
    }
}
