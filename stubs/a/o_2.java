// Stand-in for Play Core's in-app review manager: holds the review service and the main-thread
// handler its result receiver reports on. Only the members the app's review flow reads.
package a;

import android.os.Handler;
import android.os.Looper;

import i.f_2;

public final class o_2 {
    public final f_2 a;
    public final Handler b = new Handler(Looper.getMainLooper());

    public o_2(f_2 service) {
        this.a = service;
    }
}
