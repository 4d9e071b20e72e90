package app.game;

import a.o_2;

import app.asset.f0_2;

import play.tasks.a_2;
import play.tasks.l_2;

public final class ReviewTaskListener<ResultT> implements a_2 {
    public final ReviewRequestThread activityHolder;
    public final Object lock;
    public final o_2 reviewManager;

    public ReviewTaskListener(ReviewRequestThread reviewRequestThread, o_2 manager, Object obj) {
        this.activityHolder = reviewRequestThread;
        this.reviewManager = manager;
        this.lock = obj;
    }

    @Override
    public final void a(l_2 task) {
        f0_2.e(task, "task");
        // Whatever the request outcome, handling moves to the UI thread, which launches the flow
        // or releases the waiting thread.
        this.activityHolder.activity.runOnUiThread(new ReviewRequestRunnable(task, this.reviewManager, this.activityHolder, this.lock));
    }
}
