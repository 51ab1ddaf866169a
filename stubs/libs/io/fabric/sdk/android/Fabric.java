// Stand-in for Fabric (io.fabric.sdk.android, not served by any registry here): with() only notes the kits in
// the log; no crash or analytics service is contacted.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
            for (Kit kit : kits) {
                Log.d(TAG, "kit " + kit.getIdentifier() + " (stand-in, not sending anything)");
            }
        }
        return singleton;
    }
}
