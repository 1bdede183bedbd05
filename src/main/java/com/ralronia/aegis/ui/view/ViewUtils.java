package com.ralronia.aegis.ui.view;

/**
 * init has an empty body, so calling it has no effect.
 */
public abstract class ViewUtils {

    public static void init() {
    }
}
