// Stand-in for Google Play services App Indexing (com.google.android.gms, not served by any registry): only what the app uses; indexes nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/** Reports the start and end of a user action. */
public interface AppIndexApi {
    /**
     * In Play services, start and end return a PendingResult.
     */
    void start(GoogleApiClient client, Action action);

    void end(GoogleApiClient client, Action action);
}
