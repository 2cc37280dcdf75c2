/*
 * Stores startup payloads in the app's private preferences until the JavaScript side acknowledges
 * them, keyed by payload id and capped in count. Each read-modify-write runs under the shared
 * ReportedIdStore.LOCK, which the constructor also holds during the one-time migration, so these
 * updates do not interleave within the process. An AcknowledgementCursor built from the stored
 * mark decides which ids need no storing.
 */
package com.syvabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class PerformanceStore {
    private static final String PREFERENCES_NAME = "PerformancePlugin";

    private final SharedPreferences prefs;
    private final int bootCount;

    PerformanceStore(@NonNull Context context) {
        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Falls back to -1 when the boot count setting is missing; the cursor accepts no key for a
        // negative boot count, so nothing then counts as acknowledged.
        bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        synchronized (ReportedIdStore.LOCK) {
            StartupMigration.migrate(prefs, bootCount);
        }
    }

    private @NonNull AcknowledgementCursor loadCursor() {
        return new AcknowledgementCursor(prefs.getString("startupAcknowledgedThrough", null), bootCount);
    }

    private @NonNull JSONObject readPayloads() {
        try {
            return new JSONObject(prefs.getString("startupPayloads", "{}"));
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    private void trimPayloads(@NonNull JSONObject pending) {
        // Evicts the entry with the smallest collectedAt string until at most 32 remain; the
        // comparison is textual, ties keep the first one met, and a missing field reads as an
        // empty string and goes first.
        while (pending.length() > 32) {
            Iterator<String> keyIterator = pending.keys();
            String oldestKey = null;
            while (keyIterator.hasNext()) {
                String candidate = keyIterator.next();
                if (
                    oldestKey == null ||
                    pending.optJSONObject(candidate).optString("collectedAt").compareTo(
                            pending.optJSONObject(oldestKey).optString("collectedAt")
                        ) <
                        0
                ) oldestKey = candidate;
            }

            pending.remove(oldestKey);
        }
    }

    @NonNull
    JSArray getPayloads() {
        synchronized (ReportedIdStore.LOCK) {
            JSArray payloads = new JSArray();
            JSONObject pending = readPayloads();
            pending.keys().forEachRemaining(key -> payloads.put(pending.optJSONObject(key)));
            return payloads;
        }
    }

    void storePayload(@NonNull JSObject payload) {
        synchronized (ReportedIdStore.LOCK) {
            String id = payload.getString("id");
            JSONObject pending = readPayloads();
            // An id already pending, or at or below the acknowledged mark, is not stored again, so
            // repeated collection of the same start does not duplicate or bring it back.
            if (pending.has(id)) return;

            AcknowledgementCursor cursor = loadCursor();
            if (cursor.isAcknowledged(id)) return;

            try {
                pending.put(id, payload);
                trimPayloads(pending);
                prefs.edit().putString("startupPayloads", pending.toString()).apply();
            } catch (JSONException ignored) {
            }
        }
    }

    void acknowledgePayloads(@NonNull JSArray ids) throws JSONException {
        synchronized (ReportedIdStore.LOCK) {
            JSONObject pending = readPayloads();
            AcknowledgementCursor cursor = loadCursor();
            // Ids from another boot are still removed from pending but leave the cursor unchanged;
            // if reading an id throws, the method exits before writing anything.
            for (int index = 0; index < ids.length(); index++) {
                String id = ids.getString(index);
                cursor.acknowledge(id);
                pending.remove(id);
            }

            prefs
                .edit()
                .putString("startupPayloads", pending.toString())
                .putString("startupAcknowledgedThrough", cursor.getAcknowledgedThrough())
                .apply();
        }
    }
}
