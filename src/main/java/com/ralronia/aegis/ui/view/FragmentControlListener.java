/*
 * Passes picture-in-picture requests from the control view on to the given VdoPlayerUIFragment,
 * but only on API level 26 (Android O) or higher; on older versions the request is silently
 * dropped.
 */
package com.ralronia.aegis.ui.view;

import android.os.Build;

import com.ralronia.aegis.ui.view.internal.VdoControlViewBase;

/**
 * {@link VdoPlayerUIFragment} implementation of {@link VdoControlViewBase.PipRequestListener}.
 */
public final class FragmentControlListener implements VdoControlViewBase.PipRequestListener {

    public final VdoPlayerUIFragment fragment;

    public FragmentControlListener(VdoPlayerUIFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPipRequested() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fragment.enterPictureInPicture();
        }
    }

}
