/*
 * Builds a stable string key and a flat JSON payload from one ApplicationExitInfo record, covering
 * reason, timing, status, importance and memory figures. The trace text is added only when
 * ExitTraceReader returns one.
 */
package com.syvabex;

import android.app.ApplicationExitInfo;

import com.getcapacitor.JSObject;

abstract class ExitInfoPayloads {
  static String exitInfoId(final ApplicationExitInfo exitInfo) {
    // The key joins timestamp, reason and status. For example, timestamp 1234, reason 6 and status
    // 0 give android-exit-1234-6-0.
    return "android-exit-" + exitInfo.getTimestamp() + "-" + exitInfo.getReason() + "-" + exitInfo.getStatus();
  }

  static JSObject exitInfoPayload(final ApplicationExitInfo exitInfo, final int maxTraceBytes) {
    final JSObject ret = new JSObject();
    ret.put("reason", exitInfo.getReason());
    ret.put("timestampMs", exitInfo.getTimestamp());
    ret.put("timestampIso", PayloadEnvelopes.formatTimestamp(exitInfo.getTimestamp()));
    ret.put("description", exitInfo.getDescription());
    ret.put("importance", exitInfo.getImportance());
    ret.put("status", exitInfo.getStatus());
    ret.put("pssKb", exitInfo.getPss());
    ret.put("rssKb", exitInfo.getRss());

    final ExitTraceReader.TraceResult trace = ExitTraceReader.readTrace(exitInfo, maxTraceBytes);
    // The three trace keys are added together or not at all. A null result leaves the payload
    // without trace, traceMaxBytes and traceTruncated.
    if (trace != null) {
      ret.put("trace", trace.text);
      ret.put("traceMaxBytes", maxTraceBytes);
      ret.put("traceTruncated", trace.truncated);
    }
    return ret;
  }
}
