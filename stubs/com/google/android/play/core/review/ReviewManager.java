// Stand-in for Play Core's in-app review manager: holds the review service and the main-thread
// handler its result receiver reports on. Only the members the app's review flow reads.
package com.google.android.play.core.review;

import android.os.Handler;
import android.os.Looper;

public final class ReviewManager {
    public final ReviewService service;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ReviewManager(ReviewService service) {
        this.service = service;
    }
}
