/*
 * Concrete, final control view whose behaviour all comes from VdoControlViewBase; the shorter
 * constructors pass a null attribute set and a zero default style to the three-argument one, and
 * the params generator setter simply forwards to the base class.
 */
package com.ralronia.aegis.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.ralronia.aegis.ui.view.internal.VdoControlViewBase;

public final class VdoPlayerControlView extends VdoControlViewBase {

    public VdoPlayerControlView(Context context) {
        this(context, null, 0);
    }

    public VdoPlayerControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VdoPlayerControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setVdoParamsGenerator(VdoParamsGenerator generator) {
        super.setVdoParamsGenerator(generator);
    }
}
