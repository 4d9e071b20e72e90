// Stand-in for Google Play Billing's connection to the Play Store's billing service. BillingHelper
// binds it only when the Play Store's service is installed, which it is not here; once bound it
// marks the client connected and reports OK.
package billingcore;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.billingclient.api.b_2;

public final class BillingServiceConnection implements ServiceConnection {
    public final Object lock = new Object();
    public BillingClientStateListener listener;
    /** Set when the client is closed: results are no longer reported. */
    public boolean disconnected;
    private final b_2 client;

    public BillingServiceConnection(b_2 client, BillingClientStateListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        client.f = service;
        client.a_4 = 2;
        synchronized (lock) {
            if (listener != null && !disconnected) {
                listener.onBillingSetupFinished(BillingResults.OK);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.f = null;
        client.a_4 = 0;
        synchronized (lock) {
            if (listener != null) {
                listener.onBillingServiceDisconnected();
            }
        }
    }
}
