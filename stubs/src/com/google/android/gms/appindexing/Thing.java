// Stand-in for Google Play services App Indexing (com.google.android.gms, not served by any registry): only what the app uses; indexes nothing.
package com.google.android.gms.appindexing;

import android.net.Uri;

/** The thing (page) an app-indexing action is about. */
public final class Thing {
    private final String name;
    private final Uri url;

    private Thing(String name, Uri url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public Uri getUrl() {
        return url;
    }

    public static final class Builder {
        private String name;
        private Uri url;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(Uri url) {
            this.url = url;
            return this;
        }

        public Thing build() {
            return new Thing(name, url);
        }
    }
}
