// Stand-in for Play Core's IPC proxy to the asset module service in another process.
package assetpacks;

import android.os.IBinder;

public final class AssetModuleServiceProxy implements AssetModuleService {
    public final IBinder binder;

    public AssetModuleServiceProxy(IBinder binder) {
        this.binder = binder;
    }
}
