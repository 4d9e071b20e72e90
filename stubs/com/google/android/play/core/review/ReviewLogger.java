// Stand-in for Play Core's internal logger: debug logs a debug line, error an error line, both
// with String.format arguments.
package com.google.android.play.core.review;

import android.util.Log;

public final class ReviewLogger {
    public final String tag;

    public ReviewLogger(String tag) {
        this.tag = tag;
    }

    public final void debug(String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public final void error(String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }
}
