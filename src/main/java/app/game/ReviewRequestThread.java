package app.game;

import android.app.Activity;
import android.content.Context;
import android.view.Window;

import app.ui.UiHelper;

import a.c_2;
import a.o_2;
import app.asset.a_2;
import kotlin.jvm.internal.Intrinsics;
import app.asset.g_2;
import i.f_2;
import play.tasks.Task;
import play.tasks.TaskCompletionSource;

import sudoku.game.SummaryStore;

/**
 * Asks for an in-app review and blocks this worker thread until a listener notifies the lock.
 * Afterwards it restores immersive mode.
 */
public final class ReviewRequestThread extends Thread {
    public final Activity activity;
    public final SummaryStore statsRecord;

    public ReviewRequestThread(Activity activity, SummaryStore summaryStore) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.statsRecord = summaryStore;
    }

    @Override
    public void run() {
        try {
            final Object lock = new Object();
            // Held from before the post until the wait, so the notify cannot come first.
            synchronized (lock) {
                // The review manager is created and used on the UI thread. This thread only waits.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Context activityContext = ReviewRequestThread.this.activity;
                        Context applicationContext = activityContext.getApplicationContext();
                        // Uses the application context when available, else the activity itself.
                        Context context = applicationContext != null ? applicationContext : activityContext;
                        o_2 manager = new o_2(new f_2(context));
                        f_2 service = (f_2) manager.a;
                        c_2 logger = f_2.c;
                        logger.d("requestInAppReview (%s)", service.b);
                        Task requestTask;
                        // Without the service, the request task fails at once with an error instead of
                        // contacting the store.
                        if (service.a == null) {
                            logger.b("Play Store app is either not installed or not the official version");
                            a_2 error = new a_2(-1, 1);
                            requestTask = new Task<>();
                            requestTask.setException(error);
                        } else {
                            TaskCompletionSource completion = new TaskCompletionSource();
                            service.a.b(new g_2(service, completion, completion, 3), completion);
                            requestTask = completion.task;
                        }
                        Intrinsics.checkNotNullExpressionValue(requestTask, "manager.requestReviewFlow()");
                        // Every outcome reaches ReviewTaskListener, which then decides whether
                        // anything is launched.
                        requestTask.addOnSuccessListener(new ReviewTaskListener<>(ReviewRequestThread.this, manager, lock));
                    }
                });
                // Waits until ReviewRequestRunnable or ReviewCompleteListener calls notify on this
                // same lock.
                lock.wait();
            }
            // Immersive mode is reapplied on the UI thread once the review handling ends.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    UiHelper uiHelper = UiHelper.INSTANCE;
                    Window window = ReviewRequestThread.this.activity.getWindow();
                    Intrinsics.checkNotNullExpressionValue(window, "activity.window");
                    uiHelper.setImmersiveMode(window);
                }
            });
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
