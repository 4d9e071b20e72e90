// Stand-in for Play Core's asset-delivery logger: e logs an error line.
package z1;

import android.util.Log;

public final class e {
    public static void e(String message) {
        Log.e("AssetPacks", message);
    }
}
