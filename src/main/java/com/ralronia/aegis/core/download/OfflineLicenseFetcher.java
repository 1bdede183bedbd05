/*
 * Runs on the calling thread. LicenseDownloader first builds integrity credentials for the
 * session, then fetches the license with them. An OfflineException from either step goes to
 * onError and skips the rest; on success the LicenseInfo goes to onLicenseInfo.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;

import com.ralronia.aegis.core.download2.LicenseDownloader;
import com.ralronia.aegis.core.download2.LicenseInfo;
import com.ralronia.aegis.core.download2.OfflineException;
import com.ralronia.aegis.core.download2.PlaybackSession;
import com.ralronia.aegis.core.integrity.IntegrityResult;

/**
 * Fetches the offline license of a download, blocking: the integrity credentials first, then the
 * license. Exactly one callback runs before fetch returns.
 */
public class OfflineLicenseFetcher {
    private final Context context;
    private final PlaybackSession session;
    private final Callback callback;

    public interface Callback {
        void onError(OfflineException exception);

        void onLicenseInfo(LicenseInfo licenseInfo);
    }

    public OfflineLicenseFetcher(Context context, PlaybackSession session, Callback callback) {
        this.context = context;
        this.session = session;
        this.callback = callback;
    }

    public void fetch() {
        try {
            IntegrityResult credentials = LicenseDownloader.buildCredentials(context, session);
            // Credentials are built first because fetchLicense takes them as an argument.
            callback.onLicenseInfo(LicenseDownloader.fetchLicense(context, session, credentials));
        } catch (OfflineException e) {
            callback.onError(e);
        }
    }
}
