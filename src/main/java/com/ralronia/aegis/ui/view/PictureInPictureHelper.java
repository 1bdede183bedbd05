/*
 * Returns a new PictureInPictureParams.Builder on each call and keeps no state; that class exists
 * only from API level 26.
 */
package com.ralronia.aegis.ui.view;

import android.app.PictureInPictureParams;

public abstract class PictureInPictureHelper {

    public static PictureInPictureParams.Builder createBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
