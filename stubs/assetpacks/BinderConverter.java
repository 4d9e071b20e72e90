// Stand-in for Play Core's asset module service binder factory: asInterface turns a service
// binder into the service object (or a proxy for it).
package assetpacks;

import android.os.IBinder;

public interface BinderConverter {
    Object asInterface(IBinder binder);
}
