/*
 * Saves the game state off the UI thread, turns the outcome into a message and a result code, and
 * posts ShowSaveResultRunnable to show them and close the activity.
 */
package app.game;

import com.calnozo.sudoku.GameActivity;
import com.calnozo.sudoku.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SaveGameRunnable implements Runnable {
    public final GameScreen screen;

    public SaveGameRunnable(GameScreen gameScreen) {
        this.screen = gameScreen;
    }

    @Override
    public final void run() {
        int i;
        GameActivity gameActivity = this.screen.activity;
        // Ref holders carry the result code and message into the posted runnable.
        Ref.IntRef intRef = new Ref.IntRef();
        Ref.ObjectRef<String> objectRef = new Ref.ObjectRef<>();
        try {
            // Any Exception from saving is caught, so a result is always posted: code 0 with the
            // saved message on success, code 1 with the error's localized message on failure.
            this.screen.activity.state.save(this.screen.activity);
            String string = this.screen.activity.getString(R.string.savedAndPostponedMessage);
            Intrinsics.checkNotNullExpressionValue(string, "activity.getString(R.str…savedAndPostponedMessage)");
            objectRef.element = string;
            i = 0;
        } catch (Exception e) {
            String string2 = this.screen.activity.getString(R.string.saveErrorMessage, new Object[]{e.getLocalizedMessage()});
            Intrinsics.checkNotNullExpressionValue(string2, "activity.getString(R.str…age, ex.localizedMessage)");
            objectRef.element = string2;
            i = 1;
        }
        intRef.element = i;
        gameActivity.runOnUiThread(new ShowSaveResultRunnable(gameActivity, objectRef, intRef));
    }
}
