// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// the map's UI settings; a(boolean) is one setter under its obfuscated name.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean enabled;

    UiSettings() {
    }

    public final void a(final boolean enabled) {
        this.enabled = enabled;
    }
}
