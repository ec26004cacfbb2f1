/*
 * Collects a new file's title, MIME type and starred flag through a chained Builder; unset fields
 * stay null or false.
 */
package com.google.android.gms.drive;

/**
 * Stand-in for the Google Drive Android API (play-services-drive): title and flags of a new Drive
 * file.
 */
public final class MetadataChangeSet {
    private final String title;
    private final String mimeType;
    private final boolean starred;

    private MetadataChangeSet(String title, String mimeType, boolean starred) {
        this.title = title;
        this.mimeType = mimeType;
        this.starred = starred;
    }

    public static class Builder {
        private String title;
        private String mimeType;
        private boolean starred;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            this.starred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType, starred);
        }
    }
}
