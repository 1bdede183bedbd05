package com.ralronia.aegis.core.playback2;

/**
 * Told which option of a sheet was picked: the option, its position and the sheet's option type.
 */
public interface ItemActionListener {
    void onItemAction(Object data, int position, Integer type);
}
