package com.ralronia.aegis.core.integrity;

import android.content.Context;

/**
 * Sets up the Play Integrity provider holder with the application context at SDK start.
 */
public final class IntegritySetup {
    private IntegritySetup() {
    }

    public static void setUp(Context appContext) {
        IntegrityProviderHolder.getInstance(appContext);
    }
}
