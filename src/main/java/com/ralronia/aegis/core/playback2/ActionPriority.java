/*
 * Ranks playback actions by a fixed integer weight, seek highest and default lowest, and shows
 * each one by its label.
 */
package com.ralronia.aegis.core.playback2;

import androidx.annotation.NonNull;

public enum ActionPriority {
    SEEK("Seek", 3),
    SEARCH("Search", 2),
    CLICK("Click", 1),
    DEFAULT("None", 0);

    private final String label;
    private final int priority;
    /**
     * Returns a negative, zero or positive value as Integer.compare does; SEEK against CLICK
     * compares 3 with 1 and gives a positive result.
     */
    public int comparePriority(ActionPriority other) {
        return Integer.compare(this.priority, other.priority);
    }

    ActionPriority(String title, int priority) {
        this.label = title;
        this.priority = priority;
    }

    @NonNull
    @Override
    public String toString() {
        return label;
    }
}
