package com.ralronia.aegis.core.network;

import android.net.Uri;

import androidx.media3.datasource.b_2;
import androidx.media3.datasource.f_2;
import androidx.media3.datasource.g_2;
import androidx.media3.datasource.o_2;
import androidx.media3.datasource.q_2;
import androidx.media3.datasource.t_2;
import androidx.media3.datasource.u_2;

import java.util.Map;

// Sends http and https requests to the http source and everything else to the default source.
public class SchemeRouterDataSource extends b_2 {
    /**
     * Set by open. close, getUri and read route on it, so before open a null scheme sends them to
     * the default source.
     */
    String scheme;
    q_2 httpSource;
    t_2 defaultSource;

    @Override
    public Map getResponseHeaders() {
        return f_2.a(this);
    }

    public SchemeRouterDataSource(String userAgent) {
        super(false);
        this.httpSource = new q_2.b_2().c(userAgent).createDataSource();
        this.defaultSource = new t_2.b_2().createDataSource();
    }

    @Override
    public void close() throws t_2.c_2, u_2.c_2 {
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
    public long open(o_2 dataSpec) throws t_2.c_2, u_2.c_2 {
        // The comparison is case-sensitive, so only lowercase "http" and "https" go to the http
        // source. A null scheme, as for a relative URI, goes to the default source.
        this.scheme = dataSpec.a.getScheme();
        if (!"http".equals(this.scheme) && !"https".equals(this.scheme)) {
            return defaultSource.open(dataSpec);
        } else {
            return this.httpSource.open(dataSpec);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws t_2.c_2, u_2.c_2 {
        if (!"http".equals(this.scheme) && !"https".equals(scheme)) {
            return defaultSource.read(buffer, offset, length);
        } else {
            return this.httpSource.read(buffer, offset, length);
        }
    }

    /**
     * If setUserAgent is never called, the user agent passed on is null.
     */
    public static final class SchemeRouterDataSourceFactory implements g_2.a_2 {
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
