/*
 * Subclasses the Cast framework's mini-controller fragment. onCreateView returns the parent's view
 * unchanged, so the mini-controller looks and behaves like the library default.
 */
package com.ralronia.aegis.cast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;

/**
 * a custom implementation of MiniControllerFragment to customize the mini-controller
 */
public final class CustomMiniControllerFragment extends MiniControllerFragment  {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
