/*
 * Defines four constants, each carrying a label string identical to its own name, returned by
 * getLabel.
 */
package com.ralronia.aegis.core.playback;

enum LicenseAuthority {
    SDK("SDK"), SERVER("SERVER"), CLIENT("CLIENT"), NONE("NONE");

    private final String label;

    LicenseAuthority(String label) {
        this.label = label;
    }

    String getLabel() {
        return label;
    }
}
