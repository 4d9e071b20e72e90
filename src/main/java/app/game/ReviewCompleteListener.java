/*
 * Records a finished review flow in the SummaryStore, then notifies the shared lock so the waiting
 * ReviewRequestThread resumes.
 */
package app.game;

import kotlin.jvm.internal.Intrinsics;

import play.tasks.OnSuccessListener;
import play.tasks.Task;

import sudoku.game.SummaryStore;

public final class ReviewCompleteListener<ResultT> implements OnSuccessListener {
    public final ReviewRequestThread activityHolder;
    public final Object lock;

    public ReviewCompleteListener(ReviewRequestThread reviewRequestThread, Object obj) {
        this.activityHolder = reviewRequestThread;
        this.lock = obj;
    }

    @Override
    public final void onSuccess(Task it) {
        Intrinsics.checkNotNullParameter(it, "it");
        SummaryStore summaryStore = this.activityHolder.statsRecord;
        long currentTimeMillis = System.currentTimeMillis();
        summaryStore.lastGameMillis = 0L;
        summaryStore.lastDate = currentTimeMillis;
        summaryStore.lastAverageValue = 40004;
        // Saving happens before the notify, so the store is already written by the time the
        // waiting thread continues.
        summaryStore.save();
        synchronized (this.lock) {
            // notify is called while holding the lock's monitor, as Object.notify requires.
            this.lock.notify();
        }
    }
}
