/*
 * Turns one ApplicationStartInfo into a complete startup envelope, or returns null. Null results
 * when the first frame is not drawn, when StartInfoFormat gives no duration or start type, or when
 * the boot count is unreadable. The id combines boot count, pid and launch timestamp, so the same
 * start yields the same key. The collection time is moved back to when the first frame was drawn.
 */
package com.syvabex;

import android.app.ApplicationStartInfo;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.util.Map;

abstract class StartupPayloads {
  static JSObject buildStartupPayload(final Context context, final ApplicationStartInfo startInfo) {
    if (startInfo.getStartupState() != ApplicationStartInfo.STARTUP_STATE_FIRST_FRAME_DRAWN) {
      return null;
    }

    final Map<Integer, Long> startupTimestamps = startInfo.getStartupTimestamps();
    final Long launchTimestampNs = startupTimestamps.get(ApplicationStartInfo.START_TIMESTAMP_LAUNCH);
    final Long firstFrameTimestampNs = startupTimestamps.get(ApplicationStartInfo.START_TIMESTAMP_FIRST_FRAME);
    final String startType = StartInfoFormat.stateName(startInfo.getStartType());
    final Long durationMs = StartInfoFormat.durationMillis(launchTimestampNs, firstFrameTimestampNs);

    if (durationMs == null || startType == null) {
      return null;
    }

    // BOOT_COUNT falls back to -1 when it cannot be read, and such records are dropped because the
    // id depends on it.
    final int bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    if (bootCount < 0) {
      return null;
    }

    final long firstFrameUptimeNs = firstFrameTimestampNs;
    // The first-frame timestamp is compared against elapsedRealtimeNanos. For example, now
    // 5_000_000_000 ns and frame 3_000_000_000 ns give 2000 ms, so collectedAt is the current time
    // minus 2 s.
    final long recordedUptimeNs = SystemClock.elapsedRealtimeNanos();
    final long elapsedSinceFrameMs = (recordedUptimeNs - firstFrameUptimeNs) / 1_000_000L;
    final long collectedAtMs = System.currentTimeMillis() - elapsedSinceFrameMs;
    final String id = StartInfoFormat.buildKey(bootCount, startInfo.getPid(), launchTimestampNs);

    final JSObject rawPayload = new JSObject();
    rawPayload.put("bootCount", bootCount);
    rawPayload.put("pid", startInfo.getPid());
    rawPayload.put("reasonCode", startInfo.getReason());
    rawPayload.put("startTypeCode", startInfo.getStartType());
    rawPayload.put("processName", startInfo.getProcessName());

    final JSObject timestamps = new JSObject();
    // Values are written as strings keyed by their integer kind, which keeps nanosecond counts
    // exact beyond 2^53, where JavaScript numbers lose precision.
    for (Map.Entry<Integer, Long> entry : startupTimestamps.entrySet()) {
      timestamps.put(entry.getKey().toString(), entry.getValue().toString());
    }
    rawPayload.put("startupTimestampsNs", timestamps);

    final JSObject startup = new JSObject();
    startup.put("timeToFirstDrawMs", durationMs);
    startup.put("startType", startType);
    startup.put("launchTimestampNs", launchTimestampNs.toString());
    startup.put("firstFrameTimestampNs", firstFrameTimestampNs.toString());

    final JSObject normalisedPayload = new JSObject();
    normalisedPayload.put("category", "startup");
    normalisedPayload.put("occurredAt", PayloadEnvelopes.formatTimestamp(collectedAtMs));
    normalisedPayload.put("startup", startup);

    // Built inline rather than through PayloadEnvelopes, but with the same envelope fields and
    // schema version 1.
    final JSObject ret = new JSObject();
    ret.put("id", id);
    ret.put("platform", "android");
    ret.put("type", "startup");
    ret.put("source", "applicationStartInfo");
    ret.put("collectedAt", PayloadEnvelopes.formatTimestamp(collectedAtMs));
    ret.put("schemaVersion", 1);
    ret.put("rawPayload", rawPayload.toString());
    ret.put("normalisedPayload", normalisedPayload);
    return ret;
  }
}
