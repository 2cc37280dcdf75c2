/*
 * Persists the ids of exit records already reported, in the PerformancePlugin preferences under
 * reportedIds, so collectExitRecords can skip them.
 */
package com.syvabex;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

class ReportedIdStore {
  /**
   * Static, so updates from every instance in the process are serialised.
   */
  static final Object LOCK = new Object();

  private final SharedPreferences sharedPreferences;

  ReportedIdStore(final Context context) {
    sharedPreferences = context.getSharedPreferences("PerformancePlugin", Context.MODE_PRIVATE);
  }

  boolean isReported(final String id) {
    return sharedPreferences.getStringSet("reportedIds", Collections.emptySet()).contains(id);
  }

  void markReported(final JSArray ids) throws JSONException {
    final Set<String> newlyReported = new HashSet<>();
    for (int index = 0; index < ids.length(); index++) {
      final String id = ids.getString(index);
      // Ids for which AcknowledgementCursor.isStartInfoKey is true are never stored. If nothing
      // remains, preferences are not touched.
      if (!AcknowledgementCursor.isStartInfoKey(id)) {
        newlyReported.add(id);
      }
    }
    if (newlyReported.isEmpty()) {
      return;
    }
    synchronized (LOCK) {
      // This read-modify-write runs under LOCK, and it copies the set because the one returned by
      // getStringSet must not be modified.
      final Set<String> reportedIds = new HashSet<>(
        sharedPreferences.getStringSet("reportedIds", Collections.emptySet())
      );
      reportedIds.addAll(newlyReported);
      sharedPreferences.edit().putStringSet("reportedIds", reportedIds).apply();
    }
  }
}
