/*
 * Acts as one media3 DataSource over a DefaultHttpDataSource and a FileDataSource that each
 * instance creates up front. open records the URI scheme, and getUri, read and close then delegate
 * to whichever source that scheme chose, so those calls must follow open on the same URI. The
 * nested factory gives the player new instances carrying its user agent.
 */
package com.ralronia.aegis.core.network;

import android.net.Uri;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;

import java.util.Map;

// Sends http and https requests to the http source and everything else to the default source.
public class SchemeRouterDataSource extends BaseDataSource {
    /**
     * Null before the first open, which sends getUri, read and close to the file source. Matching
     * is case-sensitive, so only lowercase http and https reach the HTTP source.
     */
    String scheme;
    DefaultHttpDataSource httpSource;
    FileDataSource defaultSource;

    @Override
    public Map getResponseHeaders() {
        return super.getResponseHeaders();
    }

    public SchemeRouterDataSource(String userAgent) {
        // The flag tells BaseDataSource that this is not a network source.
        super(false);
        this.httpSource = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).createDataSource();
        this.defaultSource = new FileDataSource.Factory().createDataSource();
    }

    @Override
    public void close() throws FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {
        if (!"http".equals(this.scheme) && !"https".equals(this.scheme)) {
            defaultSource.close();
            return;
        }
        this.httpSource.close();
    }

    @Override
    public Uri getUri() {
        if (!"http".equals(this.scheme) && !"https".equals(this.scheme)) {
            return defaultSource.getUri();
        }
        return this.httpSource.getUri();
    }

    @Override
    public long open(DataSpec dataSpec) throws FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {
        // A URI with no scheme, such as a bare path, gives null here and is opened as a file.
        this.scheme = dataSpec.uri.getScheme();
        if (!"http".equals(this.scheme) && !"https".equals(this.scheme)) {
            return defaultSource.open(dataSpec);
        } else {
            return this.httpSource.open(dataSpec);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {
        if (!"http".equals(this.scheme) && !"https".equals(scheme)) {
            return defaultSource.read(buffer, offset, length);
        } else {
            return this.httpSource.read(buffer, offset, length);
        }
    }

    public static final class SchemeRouterDataSourceFactory implements DataSource.Factory {
        /**
         * Null until setUserAgent is called; the value is passed unchanged to every source created
         * afterwards.
         */
        private String userAgent;

        @Override
        public SchemeRouterDataSource createDataSource() {
            return new SchemeRouterDataSource(this.userAgent);
        }

        public SchemeRouterDataSourceFactory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }
    }
}
