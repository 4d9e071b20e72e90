// Stand-in for Play Core's ReviewInfo, the result of a successful review request: a() is the
// confirmation intent handed to the dialog activity, b() tells that no dialog is to be shown.
// No instance exists in this build (requests always fail: no Play Store).
package com.google.android.play.core.review;

import android.app.PendingIntent;

public abstract class ReviewInfo {
    public abstract PendingIntent a();

    public abstract boolean b();
}
