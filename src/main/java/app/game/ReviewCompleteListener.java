package app.game;

import app.asset.f0_2;

import play.tasks.a_2;
import play.tasks.l_2;

import sudoku.game.SummaryStore;

public final class ReviewCompleteListener<ResultT> implements a_2 {
    public final ReviewRequestThread activityHolder;
    public final Object lock;

    public ReviewCompleteListener(ReviewRequestThread reviewRequestThread, Object obj) {
        this.activityHolder = reviewRequestThread;
        this.lock = obj;
    }

    /**
     * Runs whatever the launch outcome. It records the review time, clears the delay and sets the
     * state.
     */
    @Override
    public final void a(l_2 it) {
        f0_2.e(it, "it");
        SummaryStore summaryStore = this.activityHolder.statsRecord;
        long currentTimeMillis = System.currentTimeMillis();
        summaryStore.reviewDelay = 0L;
        summaryStore.reviewTime = currentTimeMillis;
        summaryStore.reviewState = 40004;
        // Saved before notify, so the waiting thread resumes only after the record is written.
        summaryStore.save();
        Object obj = this.lock;
        synchronized (obj) {
            obj.notify();
        }
    }
}
