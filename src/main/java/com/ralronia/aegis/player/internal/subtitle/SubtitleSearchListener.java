package com.ralronia.aegis.player.internal.subtitle;

import java.util.List;

/**
 * Result of a search in the selected caption's text.
 */
public interface SubtitleSearchListener {
    enum Error {
        CAPTION_NOT_SELECTED,
        UNABLE_TO_PARSE_CAPTION_FILE,
        INVALID_FILE_URL,
        NETWORK_ERROR
    }

    void onResult(List<SubtitleCue> cues);

    void onError(Error error);
}
