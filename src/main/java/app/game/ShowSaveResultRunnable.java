package app.game;

import com.calnozo.sudoku.GameActivity;

import app.ui.UiHelper;

import b0.g_2;
import b0.h_2;

/**
 * Runs on the UI thread. It shows the save message with its result code, then finishes the
 * activity.
 */
public final class ShowSaveResultRunnable implements Runnable {
    public final GameActivity activity;
    public final h_2<String> message;
    public final g_2 resultCode;

    public ShowSaveResultRunnable(GameActivity gameActivity, h_2<String> objectRef, g_2 intRef) {
        this.activity = gameActivity;
        this.message = objectRef;
        this.resultCode = intRef;
    }

    @Override
    public final void run() {
        UiHelper.showToastMessage$default(UiHelper.INSTANCE, this.activity, this.message.a, this.resultCode.a, false, 8);
        // Finishing happens after a failed save too, not only after success.
        this.activity.finish();
    }
}
