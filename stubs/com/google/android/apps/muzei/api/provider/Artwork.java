// Stand-in for the Muzei API (not served by Maven Central): one artwork a provider publishes.
package com.google.android.apps.muzei.api.provider;

import android.net.Uri;

public class Artwork {
    Uri persistentUri;
    String title;
    String byline;
    Uri webUri;

    public Uri getPersistentUri() {
        return persistentUri;
    }

    public static class Builder {
        private final Artwork artwork = new Artwork();

        public Builder persistentUri(Uri persistentUri) {
            artwork.persistentUri = persistentUri;
            return this;
        }

        public Builder title(String title) {
            artwork.title = title;
            return this;
        }

        public Builder byline(String byline) {
            artwork.byline = byline;
            return this;
        }

        public Builder webUri(Uri webUri) {
            artwork.webUri = webUri;
            return this;
        }

        /**
         * build() returns the builder's single instance, so later builder calls change it; the
         * Muzei builder makes a new Artwork.
         */
        public Artwork build() {
            return artwork;
        }
    }
}
