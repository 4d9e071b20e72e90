/*
 * Runs on the UI thread, shows the save message as a toast with its result code, and finishes the
 * activity whether the save succeeded or failed.
 */
package app.game;

import com.calnozo.sudoku.GameActivity;

import app.ui.UiHelper;

import kotlin.jvm.internal.Ref;

public final class ShowSaveResultRunnable implements Runnable {
    public final GameActivity activity;
    public final Ref.ObjectRef<String> message;
    public final Ref.IntRef resultCode;

    public ShowSaveResultRunnable(GameActivity gameActivity, Ref.ObjectRef<String> objectRef, Ref.IntRef intRef) {
        this.activity = gameActivity;
        this.message = objectRef;
        this.resultCode = intRef;
    }

    @Override
    public final void run() {
        // The Ref holders are read when this runs, after the saving thread has filled them.
        UiHelper.INSTANCE.showToastMessage(this.activity, this.message.element, this.resultCode.element, true);
        this.activity.finish();
    }
}
