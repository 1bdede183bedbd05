package com.ralronia.aegis.player.internal.subtitle;

import java.util.List;

/**
 * One cue of a WebVTT caption file: its id, time range and text lines.
 */
public class SubtitleCue {
    private String id;
    private long startTime;
    private long endTime;
    private List<String> lines;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    /** The lines joined with newlines; null without lines. */
    public String getText() {
        return lines == null ? null : String.join("\n", lines);
    }
}
