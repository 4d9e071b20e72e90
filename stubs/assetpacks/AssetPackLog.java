// Stand-in for Play Core's asset-delivery logger: error logs an error line.
package assetpacks;

import android.util.Log;

public final class AssetPackLog {
    public static void error(String message) {
        Log.e("AssetPacks", message);
    }
}
