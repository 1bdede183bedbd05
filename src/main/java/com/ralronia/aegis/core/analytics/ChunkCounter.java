/*
 * Counts hits on 1-based positions in buckets of 20, and returns each hit's bucket index together
 * with that bucket's updated count.
 */
package com.ralronia.aegis.core.analytics;

import android.util.Pair;

public class ChunkCounter {
    private final int[] counts;
    private final int total;

    public ChunkCounter(int positionCount) {
        this.total = positionCount;
        // Ceiling division: 45 positions need 3 buckets, holding 20, 20 and 5.
        int entries = positionCount / 20 + (positionCount % 20 == 0 ? 0 : 1);
        this.counts = new int[entries];
    }

    public Pair registerPosition(int getPosition) {
        if (getPosition < 1 || getPosition > total)
            throw new IllegalArgumentException("Invalid position: " + getPosition);
        // Position 21 maps to bucket (21 - 1) / 20 = 1.
        int idx = (getPosition - 1) / 20;
        counts[idx]++;
        return Pair.create(idx, counts[idx]);
    }

    public int[] getCounts() { return counts; }
}
