/*
 * Gathers two kinds of Android record: unreported process exits and a one-off resource snapshot.
 * collectExitRecords asks ActivityManager for up to 32 recent exits on API 30 and above and skips
 * ids already in ReportedIdStore. It wraps each remaining exit in an exit-info envelope with a
 * trace capped at 64 KiB. collectDeviceSnapshot reads clocks, system and process memory, battery
 * and power state into one flat raw object. It then builds the normalised form and envelope from
 * that object.
 */
package com.syvabex;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.List;
import java.util.UUID;

abstract class PerformanceSnapshots {
  static JSArray collectExitRecords(final Context context, final ReportedIdStore reportedIdStore) {
    final JSArray ret = new JSArray();
    // getHistoricalProcessExitReasons exists only from API 30 (R), so older devices get an empty
    // array.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      if (activityManager != null) {
        // A null package name selects this app's own package, pid 0 selects all of its processes,
        // and 32 caps how many records return.
        final List<ApplicationExitInfo> infoList = activityManager.getHistoricalProcessExitReasons(null, 0, 32);
        for (final ApplicationExitInfo exitInfo : infoList) {
          final String id = ExitInfoPayloads.exitInfoId(exitInfo);
          // Records are never marked here. An exit stays in every later result until the caller
          // passes its id to markReported.
          if (reportedIdStore.isReported(id)) {
            continue;
          }
          // 64 * 1024 caps the trace at 65536 bytes.
          final JSObject payload = ExitInfoPayloads.exitInfoPayload(exitInfo, 64 * 1024);
          // The raw payload goes in as its JSON string, and createTerminationPayload reads the
          // trace flags back from the same object.
          ret.put(PayloadEnvelopes.exitInfoEnvelope(
            id,
            payload.toString(),
            PayloadBuilders.createTerminationPayload(exitInfo, payload),
            exitInfo.getTimestamp()
          ));
        }
      }
    }
    return ret;
  }

  static JSObject collectDeviceSnapshot(final Context context) {
    final long collectedAtMs = System.currentTimeMillis();
    final long uptimeMs = SystemClock.uptimeMillis();
    final long realtimeMs = SystemClock.elapsedRealtime();
    final JSObject resourcePayload = new JSObject();
    resourcePayload.put("osVersion", Build.VERSION.RELEASE);
    resourcePayload.put("apiLevel", Build.VERSION.SDK_INT);
    // Seconds are stored as doubles, so 12345 ms becomes 12.345.
    resourcePayload.put("systemUptimeSeconds", uptimeMs / 1000.0);
    resourcePayload.put("elapsedRealtimeSeconds", realtimeMs / 1000.0);
    final long processStartUptimeMs = Process.getStartUptimeMillis();
    resourcePayload.put("processStartUptimeMs", processStartUptimeMs);
    // The wall-clock start subtracts time since process start from now. For example, uptime 50000,
    // start uptime 48000 and now 1000000 give 998000. uptimeMillis stops in deep sleep, so the
    // estimate is later than the true start if the device slept meanwhile.
    resourcePayload.put("processStartEpochMs", collectedAtMs - (uptimeMs - processStartUptimeMs));
    resourcePayload.put("processToSnapshotMs", uptimeMs - processStartUptimeMs);

    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager != null) {
      final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(memoryInfo);
      resourcePayload.put("availableMemoryBytes", memoryInfo.availMem);
      resourcePayload.put("totalMemoryBytes", memoryInfo.totalMem);
      resourcePayload.put("memoryThresholdBytes", memoryInfo.threshold);
      resourcePayload.put("lowMemory", memoryInfo.lowMemory);
    }

    final Runtime runtime = Runtime.getRuntime();
    resourcePayload.put("runtimeMaxMemoryBytes", runtime.maxMemory());
    resourcePayload.put("runtimeTotalMemoryBytes", runtime.totalMemory());
    resourcePayload.put("runtimeFreeMemoryBytes", runtime.freeMemory());
    resourcePayload.put("nativeHeapAllocatedBytes", Debug.getNativeHeapAllocatedSize());
    resourcePayload.put("nativeHeapSizeBytes", Debug.getNativeHeapSize());
    resourcePayload.put("elapsedCpuTimeMs", Process.getElapsedCpuTime());

    final Debug.MemoryInfo processMemoryInfo = new Debug.MemoryInfo();
    // Debug.getMemoryInfo reports this process only, giving PSS and private dirty memory in
    // kilobytes.
    Debug.getMemoryInfo(processMemoryInfo);
    resourcePayload.put("processPssKb", processMemoryInfo.getTotalPss());
    resourcePayload.put("processPrivateDirtyKb", processMemoryInfo.getTotalPrivateDirty());

    final BatteryManager batteryManager =
      (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    if (batteryManager != null) {
      resourcePayload.put(
        "batteryCapacityPercent",
        batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
      );
    }

    final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (powerManager != null) {
      resourcePayload.put("lowPowerModeEnabled", powerManager.isPowerSaveMode());
      // getCurrentThermalStatus exists from API 29 (Q), so older devices leave out both thermal
      // keys.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        final int thermalStatus = powerManager.getCurrentThermalStatus();
        resourcePayload.put("thermalState", PayloadBuilders.thermalStateName(thermalStatus));
        resourcePayload.put("thermalStateCode", thermalStatus);
      }
    }
    // Each snapshot gets a random UUID, so snapshots are never deduplicated the way exit records
    // are.
    return PayloadEnvelopes.snapshotEnvelope(
      UUID.randomUUID().toString(),
      resourcePayload.toString(),
      PayloadBuilders.createResourcePayload(resourcePayload)
    );
  }
}
