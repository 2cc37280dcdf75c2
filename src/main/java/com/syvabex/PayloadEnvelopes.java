/*
 * Wraps raw and normalised payloads in a common envelope of id, platform, type, source, UTC
 * collection time and schema version 1. There is one entry point for exit-info records and one for
 * resource snapshots. formatTimestamp supplies the UTC ISO-8601 strings used across the payload
 * classes.
 */
package com.syvabex;

import com.getcapacitor.JSObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

abstract class PayloadEnvelopes {
  private static JSObject withRawPayload(final JSObject ret, final String rawPayload, final JSObject normalisedPayload) {
    // rawPayload is stored as a JSON string, not a nested object, and normalisedPayload is omitted
    // when null.
    ret.put("rawPayload", rawPayload);
    if (normalisedPayload != null) {
      ret.put("normalisedPayload", normalisedPayload);
    }
    return ret;
  }

  private static JSObject createEnvelope(final String id, final String type, final String source, final long collectedAtMs) {
    final JSObject ret = new JSObject();
    ret.put("id", id);
    ret.put("platform", "android");
    ret.put("type", type);
    ret.put("source", source);
    ret.put("collectedAt", formatTimestamp(collectedAtMs));
    ret.put("schemaVersion", 1);
    return ret;
  }

  static JSObject exitInfoEnvelope(final String id, final String rawPayload, final JSObject normalisedPayload, final long collectedAtMs) {
    return withRawPayload(createEnvelope(id, "exitInfo", "applicationExitInfo", collectedAtMs), rawPayload, normalisedPayload);
  }

  static JSObject snapshotEnvelope(final String id, final String rawPayload, final JSObject normalisedPayload) {
    // Snapshots are stamped with the current time, whereas exit records carry the exit time passed
    // in by the caller.
    return withRawPayload(createEnvelope(id, "snapshot", "resourceSnapshot", System.currentTimeMillis()), rawPayload, normalisedPayload);
  }

  static String formatTimestamp(final long timestampMs) {
    // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. The
    // literal Z is correct only because the zone is set to UTC on the next line, and Locale.US
    // keeps the digits ASCII.
    final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    return formatter.format(new Date(timestampMs));
  }
}
