// Stand-in for Play Core's ReviewInfo, the result of a successful review request:
// confirmationIntent() is the intent handed to the dialog activity, skipsDialog() tells that no
// dialog is to be shown. No instance exists in this build (requests always fail: no Play Store).
package com.google.android.play.core.review;

import android.app.PendingIntent;

public abstract class ReviewInfo {
    public abstract PendingIntent confirmationIntent();

    public abstract boolean skipsDialog();
}
