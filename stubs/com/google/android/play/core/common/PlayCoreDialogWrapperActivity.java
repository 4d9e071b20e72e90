// Stand-in for Play Core's activity that shows the in-app review dialog. Never started in this
// build (the review request always fails first), so it has no behaviour.
package com.google.android.play.core.common;

import android.app.Activity;

public class PlayCoreDialogWrapperActivity extends Activity {
}
