// Stand-in for Play Core's in-app review service. This build has no Play Store to bind to, so
// the service client is always null and every review request fails with "Play Store not
// installed".
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewService {
    public static final ReviewLogger logger = new ReviewLogger("ReviewService");

    /** Connection to the store's review service; null because the Play Store is not installed. */
    public final ReviewServiceClient client = null;
    /** Package name of the app asking for the review. */
    public final String packageName;

    public ReviewService(Context context) {
        this.packageName = context.getPackageName();
    }
}
