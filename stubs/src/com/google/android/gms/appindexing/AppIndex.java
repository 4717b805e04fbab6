// Stand-in for Google Play services App Indexing (com.google.android.gms, not served by any registry): only what the app uses; indexes nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/** The App Indexing API. The stand-in only remembers the action in progress; nothing is sent. */
public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void start(GoogleApiClient client, Action action) {
            current = action;
        }

        @Override
        public void end(GoogleApiClient client, Action action) {
            // The action passed is ignored and any current action is cleared, while the library
            // ends only the given action.
            current = null;
        }
    };

    private static volatile Action current;

    private AppIndex() {
    }

    /** The action started and not yet ended, or null. */
    public static Action getCurrentAction() {
        return current;
    }
}
