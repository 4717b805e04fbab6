// Stand-in for Google Play services App Indexing (com.google.android.gms, not served by any registry): only what the app uses; indexes nothing.
package com.google.android.gms.common.api;

/** Names a Play services API that a GoogleApiClient can use. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
