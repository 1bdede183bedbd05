/*
 * Stand-in for media3's CronetDataSource (androidx.media3:media3-datasource-cronet), which no
 * registry here serves. Only the factory the SDK builds is given; its data sources are media3's
 * served DefaultHttpDataSource, so requests go over HttpURLConnection instead of Cronet.
 */
package androidx.media3.datasource.cronet;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;

import org.chromium.net.CronetEngine;

import java.util.concurrent.Executor;

public final class CronetDataSource {
    private CronetDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();

        public Factory(CronetEngine cronetEngine, Executor executor) {
        }

        @Override
        public DataSource createDataSource() {
            return httpFactory.createDataSource();
        }
    }
}
