// Stand-in for Play Core's asset module service binder factory: asInterface turns a service
// binder into the service object (or a proxy for it).
package app.asset;

import android.os.IBinder;

public interface Loader {
    Object asInterface(IBinder binder);
}
