package app.game;

import com.calnozo.sudoku.GameActivity;
import com.calnozo.sudoku.R;

import b0.g_2;
import b0.h_2;

import app.asset.f0_2;

/**
 * Runs off the UI thread. It saves the state, then hands the message and result code to the UI
 * thread.
 */
public final class SaveGameRunnable implements Runnable {
    public final GameScreen screen;

    public SaveGameRunnable(GameScreen gameScreen) {
        this.screen = gameScreen;
    }

    @Override
    public final void run() {
        // i ends as 0 after a successful save. Any exception sets it to 1 and puts the exception's
        // localized message in the text.
        int i;
        GameActivity gameActivity = this.screen.activity;
        g_2 intRef = new g_2();
        h_2 objectRef = new h_2<>();
        try {
            this.screen.activity.state.save(this.screen.activity);
            String string = this.screen.activity.getString(R.string.savedAndPostponedMessage);
            f0_2.d(string, "activity.getString(R.str…savedAndPostponedMessage)");
            objectRef.a = string;
            i = 0;
        } catch (Exception e) {
            String string2 = this.screen.activity.getString(R.string.saveErrorMessage, new Object[]{e.getLocalizedMessage()});
            f0_2.d(string2, "activity.getString(R.str…age, ex.localizedMessage)");
            objectRef.a = string2;
            i = 1;
        }
        intRef.a = i;
        // The activity is finished on the UI thread whether or not the save worked.
        gameActivity.runOnUiThread(new ShowSaveResultRunnable(gameActivity, objectRef, intRef));
    }
}
