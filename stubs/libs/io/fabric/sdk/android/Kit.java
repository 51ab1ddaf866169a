// Stand-in for Fabric's Kit base type (Fabric is not served by any registry here): what Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
    public String getIdentifier() {
        return getClass().getName();
    }
}
