/*
 * Holds fixed player buffer limits that are set once in the constructor and exposed only through
 * getters: a maximum of 94371840 bytes (90 × 1024 × 1024) and a minimum of 5242880 bytes (5 × 1024
 * × 1024).
 */
package com.ralronia.aegis.core.buffer;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Configure in-player buffer to an approximate max buffer size
 */
public final class BufferConfig {

    public static final Companion companion = new Companion(null);
    private long maxSizeBytes;
    private long minSizeBytes;

    public BufferConfig() {
        maxSizeBytes = 94371840L; //90 mb
        minSizeBytes = 5242880L; //5mb
    }

    public final long getMaxSizeBytes() {
        return maxSizeBytes;
    }

    public final long getMinSizeBytes() {
        return minSizeBytes;
    }

    public static final class Companion {

        /**
         * The marker argument is ignored; this constructor just delegates to the private one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
