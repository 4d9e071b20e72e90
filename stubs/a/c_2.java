// Stand-in for Play Core's internal logger: d logs a debug line, b an error line, both with
// String.format arguments.
package a;

import android.util.Log;

public final class c_2 {
    public final String tag;

    public c_2(String tag) {
        this.tag = tag;
    }

    public final void d(String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public final void b(String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }
}
