/*
 * Passes the review request's success to the UI thread by posting a ReviewRequestRunnable that
 * carries the finished task, the manager and the shared lock.
 */
package app.game;

import com.google.android.play.core.review.ReviewManager;

import kotlin.jvm.internal.Intrinsics;

import play.tasks.OnSuccessListener;
import play.tasks.Task;

public final class ReviewTaskListener<ResultT> implements OnSuccessListener {
    public final ReviewRequestThread activityHolder;
    public final Object lock;
    /**
     * The manager that made the request is handed on so the launch can use its handler.
     */
    public final ReviewManager reviewManager;

    public ReviewTaskListener(ReviewRequestThread reviewRequestThread, ReviewManager manager, Object obj) {
        this.activityHolder = reviewRequestThread;
        this.reviewManager = manager;
        this.lock = obj;
    }

    @Override
    public final void onSuccess(Task task) {
        Intrinsics.checkNotNullParameter(task, "task");
        this.activityHolder.activity.runOnUiThread(new ReviewRequestRunnable(task, this.reviewManager, this.activityHolder, this.lock));
    }
}
