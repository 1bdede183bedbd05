/*
 * Carries what an offline download needs: the selected streams, a storage folder, and whether and
 * how to show a notification. Instances are immutable and come from either the public constructor
 * or Builder.
 */
package com.ralronia.aegis.offline;

public final class DownloadRequest {
    public final DownloadSelections downloadSelections;
    public final String notificationTitle;
    public final String notificationDescription;
    public final String localStorageFolder;
    public final boolean showNotification;

    /**
     * Turns the notification on with no title or description.
     */
    public DownloadRequest(DownloadSelections downloadSelections, String localStorageFolder) {
        this(downloadSelections, localStorageFolder, true, null, null);
    }

    private DownloadRequest(DownloadSelections downloadSelections, String localStorageFolder, boolean showNotification, String notificationTitle, String notificationDescription) {
        this.downloadSelections = downloadSelections;
        this.localStorageFolder = localStorageFolder;
        this.showNotification = showNotification;
        this.notificationTitle = notificationTitle;
        this.notificationDescription = notificationDescription;
    }

    public static class Builder {
        private final DownloadSelections downloadSelections;
        private final String localStorageFolder;
        /**
         * No setter changes this, so every request the Builder builds has showNotification false,
         * unlike the public constructor.
         */
        private boolean showNotification = false;
        private String notificationTitle;
        private String notificationDescription;

        @Deprecated
        public Builder(DownloadSelections downloadSelections, String localStorageFolder) {
            this.downloadSelections = downloadSelections;
            this.localStorageFolder = localStorageFolder;
        }

        /**
         * Uses an empty string as the storage folder rather than null.
         */
        public Builder(DownloadSelections downloadSelections) {
            this(downloadSelections, "");
        }

        /**
         * Title and description stay null unless their setters were called first.
         */
        public DownloadRequest build() {
            return new DownloadRequest(this.downloadSelections, this.localStorageFolder, this.showNotification, this.notificationTitle, this.notificationDescription);
        }

        public Builder setNotificationDescription(String notificationDescription) {
            this.notificationDescription = notificationDescription;
            return this;
        }

        public Builder setNotificationTitle(String notificationTitle) {
            this.notificationTitle = notificationTitle;
            return this;
        }
    }
}
