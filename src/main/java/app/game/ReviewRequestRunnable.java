/*
 * Runs on the UI thread with the finished review request and either launches the review flow or,
 * if the request failed, notifies the lock at once so the waiting ReviewRequestThread resumes. A
 * launch task gets a ReviewCompleteListener, which records the review and notifies the same lock.
 */
package app.game;

import android.app.Activity;
import android.content.Intent;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewResultReceiver;

import kotlin.jvm.internal.Intrinsics;
import play.tasks.Task;
import play.tasks.TaskCompletionSource;

public final class ReviewRequestRunnable implements Runnable {
    public final ReviewRequestThread activityHolder;
    public final Object lock;
    public final ReviewManager reviewManager;
    public final Task task;

    public ReviewRequestRunnable(Task task, ReviewManager manager, ReviewRequestThread reviewRequestThread, Object obj) {
        this.task = task;
        this.reviewManager = manager;
        this.activityHolder = reviewRequestThread;
        this.lock = obj;
    }

    @Override
    public final void run() {
        // A failed request skips the launch and goes straight to the notify below, so the waiting
        // thread is not left blocked.
        if (this.task.isSuccessful()) {
            ReviewManager manager = this.reviewManager;
            Activity activity = this.activityHolder.activity;
            ReviewInfo info = (ReviewInfo) this.task.getResult();
            Task launchTask;
            // When info.skipsDialog() is true, no dialog is started. A launch task completed with
            // null is used instead, so the same listener still records the review.
            if (info.skipsDialog()) {
                launchTask = new Task<>();
                launchTask.setResult(null);
            } else {
                // The wrapper activity receives the confirmation intent, the window's current
                // system UI visibility flags, and a result receiver that completes completion when
                // the dialog reports back.
                Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
                intent.putExtra("confirmation_intent", info.confirmationIntent());
                intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
                TaskCompletionSource completion = new TaskCompletionSource();
                intent.putExtra("result_receiver", new ReviewResultReceiver(manager.handler, completion));
                activity.startActivity(intent);
                launchTask = completion.task;
            }
            Intrinsics.checkNotNullExpressionValue(launchTask, "manager.launchReviewFlow(activity, task.result)");
            // Only success is listened for; the listener carries the lock so it can release the
            // waiting thread.
            launchTask.addOnSuccessListener(new ReviewCompleteListener<>(this.activityHolder, this.lock));
            return;
        }
        synchronized (this.lock) {
            this.lock.notify();
        }
    }
}
