/*
 * Keeps the shared Network flag in step with connectivity. The first start seeds the flag from the
 * active network, then a default-network callback sets it true on availability and false on loss.
 */
package com.ralronia.aegis.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps {@link Network#instance} current with the default network's availability. Started once per
 * process.
 */
public final class NetworkWatcher {
    private static boolean started;

    private NetworkWatcher() {
    }

    public static synchronized void start(Context context) {
        if (started) {
            return;
        }
        // The flag is set before registering, and the method is synchronized, so repeated or
        // concurrent calls never register a second callback.
        started = true;
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager.getActiveNetworkInfo();
        // No active network counts as unavailable.
        Network.instance.setAvailable(active != null && active.isConnected());
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(android.net.Network network) {
                Network.instance.setAvailable(true);
            }

            @Override
            public void onLost(android.net.Network network) {
                Network.instance.setAvailable(false);
            }
        });
    }
}
