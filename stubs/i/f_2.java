// Stand-in for Play Core's in-app review service. This build has no Play Store to bind to, so
// the service connection a is always null and every review request fails with "Play Store not
// installed".
package i;

import android.content.Context;

import a.c_2;

public final class f_2 {
    public static final c_2 c = new c_2("ReviewService");

    /** Connection to the store's review service; null because the Play Store is not installed. */
    public final ServiceClient a = null;
    /** Package name of the app asking for the review. */
    public final String b;

    public f_2(Context context) {
        this.b = context.getPackageName();
    }
}
