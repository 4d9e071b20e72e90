package billing;

import android.app.Activity;

import functions.Callback2;

import lang.Unit;

public interface PurchaseFlow {

    static int beginInitialState() { return 0; }
    int initialState = beginInitialState();

    boolean onActivityResult(Activity activity, int result);
    void onAcknowledged();
    void requestPermissions(Activity activity, Callback2<? super Integer, ? super String[], Unit> requester);
    void onStart();
}
