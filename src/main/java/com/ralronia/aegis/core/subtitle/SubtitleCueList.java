/*
 * Collects subtitle cues in insertion order; getCues returns the live list, so changes made
 * through it affect this object.
 */
package com.ralronia.aegis.core.subtitle;

import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;

public class SubtitleCueList {

    private List<SubtitleCue> cues;

    public SubtitleCueList() {
        cues = new ArrayList<>();
    }

    public List<SubtitleCue> getCues() {
        return cues;
    }

    public void addCue(SubtitleCue subtitleCue) {
        cues.add(subtitleCue);
    }

}
