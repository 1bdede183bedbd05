/*
 * Two stream kinds with lowercase labels; the delegate builds DashPlayer for DASH, HlsPlayer
 * otherwise.
 */
package com.ralronia.aegis.core.playback;

enum StreamType {
    DASH("dash"), HLSE("hlse");
    private final String label;

    StreamType(String label) {
        this.label = label;
    }

    String getLabel() {
        return label;
    }
}
