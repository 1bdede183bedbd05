package com.ralronia.aegis.cast;

/**
 * Told when a Cast session the player can use becomes available, and when it goes away.
 */
public interface CastSessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
