/*
 * Runs once per preferences file, guarded by a stored flag, to move start-info ids from the
 * reportedIds set into the acknowledgement cursor. Each such id advances the cursor if it belongs
 * to the current boot, loses any stored payload, and leaves the set; other ids stay. The results
 * and the flag are written in one edit.
 */
package com.syvabex;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Moves reported start-info ids into the acknowledgement cursor and drops their stored payloads. */
abstract class StartupMigration {
    private static @NonNull JSONObject loadPayloads(@NonNull SharedPreferences prefs) {
        try {
            return new JSONObject(prefs.getString("startupPayloads", "{}"));
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    static void migrate(@NonNull SharedPreferences prefs, int startupBootCount) {
        if (prefs.getBoolean("startupAcknowledgementsMigrated", false)) return;

        // The set from getStringSet is copied because SharedPreferences forbids modifying the set
        // it returns.
        Set<String> reportedIds = new HashSet<>(prefs.getStringSet("reportedIds", Collections.emptySet()));
        AcknowledgementCursor cursor = new AcknowledgementCursor(
            prefs.getString("startupAcknowledgedThrough", null),
            startupBootCount
        );
        JSONObject pending = loadPayloads(prefs);
        for (Iterator<String> iterator = reportedIds.iterator(); iterator.hasNext(); ) {
            String id = iterator.next();
            if (!AcknowledgementCursor.isStartInfoKey(id)) continue;
            cursor.acknowledge(id);
            // Ids from other boots do not move the cursor but are still dropped here.
            pending.remove(id);
            iterator.remove();
        }

        prefs
            .edit()
            .putStringSet("reportedIds", reportedIds)
            .putString("startupAcknowledgedThrough", cursor.getAcknowledgedThrough())
            .putString("startupPayloads", pending.toString())
            .putBoolean("startupAcknowledgementsMigrated", true)
            .apply();
    }
}
