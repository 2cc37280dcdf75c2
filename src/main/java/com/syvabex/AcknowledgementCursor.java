/*
 * Keeps one high-water mark of acknowledged start-info keys for a single boot, so callers can tell
 * whether a key was already handled. Only keys whose boot count matches the cursor's boot count
 * are accepted, and among those the key with the largest last field is kept. Callers persist the
 * returned key string and pass it back to the constructor on the next load.
 */
package com.syvabex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Tracks the highest acknowledged start-info key for the current boot count. */
final class AcknowledgementCursor {
    private final long bootCount;
    private String acknowledgedThrough;

    AcknowledgementCursor(@Nullable String acknowledgedThrough, long bootCount) {
        this.bootCount = bootCount;
        // A stored key from another boot or in another format becomes null, so a new boot starts
        // with nothing acknowledged.
        this.acknowledgedThrough = parseForBoot(acknowledgedThrough) == null ? null : acknowledgedThrough;
    }

    private static int compareParts(@NonNull long[] left, @NonNull long[] right) {
        int bootCompare = Long.compare(left[0], right[0]);
        if (bootCompare != 0) return bootCompare;

        return Long.compare(left[1], right[1]);
    }

    @Nullable
    private long[] parseForBoot(@Nullable String id) {
        long[] parts = parseKey(id);
        return parts != null && parts[0] == bootCount ? parts : null;
    }

    static boolean isStartInfoKey(@Nullable String id) {
        return id != null && id.startsWith("applicationStartInfo:");
    }

    @Nullable
    private static long[] parseKey(@Nullable String id) {
        if (!isStartInfoKey(id)) return null;

        // Splitting "applicationStartInfo:7:2:500" gives four parts, read as {7, 500}; the third
        // field plays no part in ordering.
        String[] parts = id.split(":");
        if (parts.length != 4) return null;

        try {
            long bootCount = Long.parseLong(parts[1]);
            long metadataHash = Long.parseLong(parts[3]);
            // Negative numbers are rejected, so a cursor whose boot count is -1 accepts no key.
            if (bootCount < 0 || metadataHash < 0) return null;

            return new long[] { bootCount, metadataHash };
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    void acknowledge(@NonNull String id) {
        long[] incoming = parseForBoot(id);
        if (incoming == null) return;

        long[] current = parseKey(acknowledgedThrough);
        // A key equal to or lower than the mark leaves it unchanged, so acknowledging out of order
        // never moves it backwards.
        if (current == null || compareParts(incoming, current) > 0) acknowledgedThrough = id;
    }

    boolean isAcknowledged(@NonNull String id) {
        long[] candidate = parseForBoot(id);
        long[] acknowledged = parseKey(acknowledgedThrough);
        return candidate != null && acknowledged != null && compareParts(candidate, acknowledged) <= 0;
    }

    @Nullable
    String getAcknowledgedThrough() {
        return acknowledgedThrough;
    }
}
