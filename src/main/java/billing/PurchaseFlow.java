/*
 * Callbacks that a purchase flow implements for activity results, acknowledgement, permission
 * requests and start-up.
 */
package billing;

import android.app.Activity;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

public interface PurchaseFlow {

    /**
     * initialState is an implicitly static final constant, set to 0 by this method.
     */
    static int beginInitialState() { return 0; }
    int initialState = beginInitialState();

    boolean onActivityResult(Activity activity, int result);
    void onAcknowledged();
    void requestPermissions(Activity activity, Function2<? super Integer, ? super String[], Unit> requester);
    void onStart(Activity activity);
}
