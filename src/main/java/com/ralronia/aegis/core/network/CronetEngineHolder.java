/*
 * Keeps one process-wide CronetEngine, built with Brotli, HTTP/2 and QUIC enabled, inside a lazily
 * created holder. Callers go through Companion.getOrCreate, which creates the holder under a lock
 * on the class the first time and returns the stored instance afterwards.
 */
package com.ralronia.aegis.core.network;

import android.content.Context;

import org.chromium.net.CronetEngine;

public final class CronetEngineHolder {
    public static final CronetEngineFactory Companion = new CronetEngineFactory();
    private static CronetEngineHolder instance;
    private final CronetEngine engine;

    public CronetEngineHolder(Context context) {
        this.engine = new CronetEngine.Builder(context).enableBrotli(true).enableHttp2(true).enableQuic(true).build();
    }

    public static final CronetEngineHolder getInstance() {
        return instance;
    }

    public static final void setInstance(CronetEngineHolder cronetEngineHolder) {
        instance = cronetEngineHolder;
    }

    public final CronetEngine getEngine() {
        return this.engine;
    }

    public static final class CronetEngineFactory {
        private CronetEngineFactory() {
        }

        /**
         * Only the context from the first call that finds no instance builds the engine, and later
         * contexts are ignored. setInstance and the public constructor do not take this lock.
         */
        public final CronetEngineHolder getOrCreate(Context context) {
            synchronized (CronetEngineHolder.class) {
                if (CronetEngineHolder.getInstance() == null) {
                    CronetEngineHolder.setInstance(new CronetEngineHolder(context));
                }
            }
            return CronetEngineHolder.getInstance();
        }
    }
}
