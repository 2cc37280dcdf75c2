/*
 * Formats start-info keys and turns start states and timestamps into reportable values.
 */
package com.syvabex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Helpers for start-info keys, start type names and durations. */
abstract class StartInfoFormat {
    static @NonNull String buildKey(int bootCount, int index, long metadataHash) {
        // buildKey(7, 2, 500) gives "applicationStartInfo:7:2:500", which AcknowledgementCursor
        // reads as boot 7 with last field 500.
        return "applicationStartInfo:" + bootCount + ":" + index + ":" + metadataHash;
    }

    static @Nullable String stateName(int state) {
        switch (state) {
            case 1:
                return "cold";
            case 2:
                return "warm";
            case 3:
                return "hot";
            default:
                return null;
        }
    }

    static @Nullable Long durationMillis(@Nullable Long startTimeNanos, @Nullable Long readyTimeNanos) {
        // Missing values, a negative start or a ready time before the start give null.
        if (
            startTimeNanos == null ||
            readyTimeNanos == null ||
            startTimeNanos < 0 ||
            readyTimeNanos < startTimeNanos
        ) return null;

        // 1_500_000 ns rounds to 2 ms, and 1_499_999 ns to 1 ms.
        return Math.round((readyTimeNanos - startTimeNanos) / 1_000_000.0);
    }
}
