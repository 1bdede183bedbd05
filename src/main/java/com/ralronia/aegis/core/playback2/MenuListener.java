package com.ralronia.aegis.core.playback2;

import java.util.List;

/**
 * Requests from the player controls to open a sheet: the saved media, or a list of options of one
 * type (1 speeds, 2 chapters, 3 tracks, 4 settings) with the selected index, or null.
 */
public interface MenuListener {
    void onSavedMediaRequested();

    void onOptionsRequested(int optionsType, String selectedIndex, List<Object> optionsList);
}
