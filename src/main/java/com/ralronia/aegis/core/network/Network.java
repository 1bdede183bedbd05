package com.ralronia.aegis.core.network;

/**
 * Whether the device has a network connection, as {@link NetworkWatcher} last saw it.
 */
public final class Network {
    public static final Network instance = new Network();
    private volatile boolean available = true;

    private Network() {
    }

    public boolean isAvailable() {
        return available;
    }

    void setAvailable(boolean available) {
        this.available = available;
    }
}
