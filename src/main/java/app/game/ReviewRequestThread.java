/*
 * Requests an in-app review from a background thread and blocks until the flow finishes. The
 * request is built on the UI thread, and its success goes to ReviewTaskListener, which posts
 * ReviewRequestRunnable to launch the dialog. On launch success, ReviewCompleteListener updates
 * the SummaryStore and notifies the shared lock. After the wait returns, immersive mode is set
 * again on the UI thread.
 */
package app.game;

import android.app.Activity;
import android.content.Context;
import android.view.Window;

import app.ui.UiHelper;

import com.google.android.play.core.review.RequestReviewCall;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewLogger;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewService;
import kotlin.jvm.internal.Intrinsics;
import play.tasks.Task;
import play.tasks.TaskCompletionSource;

import sudoku.game.SummaryStore;

public final class ReviewRequestThread extends Thread {
    public final Activity activity;
    /**
     * Stats store updated by ReviewCompleteListener once the review flow finishes.
     */
    public final SummaryStore statsRecord;

    public ReviewRequestThread(Activity activity, SummaryStore summaryStore) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.statsRecord = summaryStore;
    }

    @Override
    public void run() {
        try {
            // Shared with the listener chain, whose notify releases the wait below.
            final Object lock = new Object();
            // Held from before the post until the wait, so the notify cannot come first.
            synchronized (lock) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Context activityContext = ReviewRequestThread.this.activity;
                        Context applicationContext = activityContext.getApplicationContext();
                        // The application context is used when present, otherwise the activity
                        // itself.
                        Context context = applicationContext != null ? applicationContext : activityContext;
                        ReviewManager manager = new ReviewManager(new ReviewService(context));
                        ReviewService service = manager.service;
                        ReviewLogger logger = ReviewService.logger;
                        logger.debug("requestInAppReview (%s)", service.packageName);
                        Task requestTask;
                        // Without a client the request is never sent; a task failed with a
                        // ReviewException stands in for it.
                        if (service.client == null) {
                            logger.error("Play Store app is either not installed or not the official version");
                            ReviewException error = new ReviewException(-1, 1);
                            requestTask = new Task<>();
                            requestTask.setException(error);
                        } else {
                            TaskCompletionSource completion = new TaskCompletionSource();
                            // The call is sent through the service client, and its outcome
                            // completes completion.task, which receives the listener.
                            service.client.send(new RequestReviewCall(service, completion, completion, 3), completion);
                            requestTask = completion.task;
                        }
                        Intrinsics.checkNotNullExpressionValue(requestTask, "manager.requestReviewFlow()");
                        requestTask.addOnSuccessListener(new ReviewTaskListener<>(ReviewRequestThread.this, manager, lock));
                    }
                });
                // wait releases the monitor and resumes after a notify from ReviewCompleteListener
                // or ReviewRequestRunnable.
                lock.wait();
            }
            // Once the flow has ended, immersive mode is reapplied to the activity's window on the
            // UI thread.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Window window = ReviewRequestThread.this.activity.getWindow();
                    Intrinsics.checkNotNullExpressionValue(window, "activity.window");
                    UiHelper.INSTANCE.setImmersiveMode(window);
                }
            });
        } catch (Throwable th) {
            // Any throwable, including an InterruptedException from the wait, is rethrown
            // unchanged out of run.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original throwable is thrown as is; the
        // RuntimeException return type only lets the caller write throw.
        throw (T) thrown;
    }
}
