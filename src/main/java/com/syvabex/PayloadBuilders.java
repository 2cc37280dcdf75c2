/*
 * Builds the normalised JSON shapes for termination and resource-snapshot records. Each starts as
 * an object with a category key and a device block holding the OS name, release and API level.
 * Termination data is read straight from ApplicationExitInfo, plus trace flags from the raw
 * payload made by ExitInfoPayloads. Resource data is copied key by key from the raw snapshot into
 * device, process and optional startup blocks. thermalStateName maps PowerManager thermal codes to
 * the lowercase names stored in snapshots.
 */
package com.syvabex;

import android.app.ApplicationExitInfo;
import android.os.Build;
import android.os.PowerManager;

import com.getcapacitor.JSObject;

abstract class PayloadBuilders {
  private static JSObject createCategory(final String category) {
    final JSObject ret = new JSObject();
    ret.put("category", category);
    return ret;
  }

  private static JSObject createDeviceInfo() {
    final JSObject ret = new JSObject();
    ret.put("osName", "android");
    ret.put("osVersion", Build.VERSION.RELEASE);
    ret.put("apiLevel", Build.VERSION.SDK_INT);
    return ret;
  }

  static JSObject createTerminationPayload(final ApplicationExitInfo exitInfo, final JSObject rawPayload) {
    final JSObject ret = createCategory("termination");
    ret.put("occurredAt", PayloadEnvelopes.formatTimestamp(exitInfo.getTimestamp()));
    ret.put("device", createDeviceInfo());

    final JSObject termination = new JSObject();
    termination.put("reasonCode", exitInfo.getReason());
    termination.put("reasonDescription", exitInfo.getDescription());
    termination.put("status", exitInfo.getStatus());
    termination.put("importance", exitInfo.getImportance());
    termination.put("memoryPssKb", exitInfo.getPss());
    termination.put("memoryResidentKb", exitInfo.getRss());
    // traceAvailable mirrors whether ExitInfoPayloads added a trace. The two optional keys below
    // come with trace, so they appear only when it is true.
    termination.put("traceAvailable", rawPayload.has("trace"));
    if (rawPayload.has("traceMaxBytes")) {
      termination.put("traceMaxBytes", rawPayload.optLong("traceMaxBytes"));
    }
    if (rawPayload.has("traceTruncated")) {
      termination.put("traceTruncated", rawPayload.optBoolean("traceTruncated"));
    }
    ret.put("termination", termination);
    return ret;
  }

  /**
   * Only keys present in the source are copied. A metric the snapshot could not read, such as
   * battery capacity when no BatteryManager was available, is absent rather than null. opt keeps
   * the value's own JSON type.
   */
  private static void copyIfPresent(final JSObject target, final JSObject source, final String key) {
    if (source.has(key)) {
      target.put(key, source.opt(key));
    }
  }

  static JSObject createResourcePayload(final JSObject rawPayload) {
    final JSObject ret = createCategory("resource");

    // osVersion and apiLevel here come from Build through createDeviceInfo, not from the raw
    // payload's keys of the same name.
    final JSObject device = createDeviceInfo();
    copyIfPresent(device, rawPayload, "totalMemoryBytes");
    copyIfPresent(device, rawPayload, "availableMemoryBytes");
    copyIfPresent(device, rawPayload, "memoryThresholdBytes");
    copyIfPresent(device, rawPayload, "lowMemory");
    copyIfPresent(device, rawPayload, "systemUptimeSeconds");
    copyIfPresent(device, rawPayload, "elapsedRealtimeSeconds");
    copyIfPresent(device, rawPayload, "lowPowerModeEnabled");
    copyIfPresent(device, rawPayload, "thermalState");
    copyIfPresent(device, rawPayload, "thermalStateCode");
    copyIfPresent(device, rawPayload, "batteryCapacityPercent");
    ret.put("device", device);

    // The process block is always attached, even when empty, unlike startup below.
    final JSObject process = new JSObject();
    copyIfPresent(process, rawPayload, "processStartUptimeMs");
    copyIfPresent(process, rawPayload, "processStartEpochMs");
    copyIfPresent(process, rawPayload, "elapsedCpuTimeMs");
    copyIfPresent(process, rawPayload, "processPssKb");
    copyIfPresent(process, rawPayload, "processPrivateDirtyKb");
    copyIfPresent(process, rawPayload, "runtimeMaxMemoryBytes");
    copyIfPresent(process, rawPayload, "runtimeTotalMemoryBytes");
    copyIfPresent(process, rawPayload, "runtimeFreeMemoryBytes");
    copyIfPresent(process, rawPayload, "nativeHeapAllocatedBytes");
    copyIfPresent(process, rawPayload, "nativeHeapSizeBytes");
    ret.put("process", process);

    final JSObject startup = new JSObject();
    copyIfPresent(startup, rawPayload, "processToSnapshotMs");
    // startup is attached only when processToSnapshotMs was present, so that key may be missing
    // from the output.
    if (startup.length() > 0) {
      ret.put("startup", startup);
    }
    return ret;
  }

  /**
   * Any code other than the seven listed PowerManager constants maps to unknown instead of
   * failing.
   */
  static String thermalStateName(final int thermalStatus) {
    switch (thermalStatus) {
      case PowerManager.THERMAL_STATUS_NONE:
        return "none";
      case PowerManager.THERMAL_STATUS_LIGHT:
        return "light";
      case PowerManager.THERMAL_STATUS_MODERATE:
        return "moderate";
      case PowerManager.THERMAL_STATUS_SEVERE:
        return "severe";
      case PowerManager.THERMAL_STATUS_CRITICAL:
        return "critical";
      case PowerManager.THERMAL_STATUS_EMERGENCY:
        return "emergency";
      case PowerManager.THERMAL_STATUS_SHUTDOWN:
        return "shutdown";
      default:
        return "unknown";
    }
  }
}
