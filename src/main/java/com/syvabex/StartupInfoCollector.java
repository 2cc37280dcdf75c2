/*
 * On API 35 and above, registers a listener for completed app-start records and stores each usable
 * one through PerformanceStore. StartupPayloads decides whether a record is usable. Failures while
 * building, storing or registering are logged and swallowed rather than thrown.
 */
package com.syvabex;

import android.app.ActivityManager;
import android.app.ApplicationStartInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;

abstract class StartupInfoCollector {
  private static void handleStartInfo(final Context context, final ApplicationStartInfo startInfo) {
    try {
      final JSObject startupPayload = StartupPayloads.buildStartupPayload(context, startInfo);
      // A null payload means StartupPayloads rejected the record, which is then dropped without a
      // log entry.
      if (startupPayload != null) {
        new PerformanceStore(context).storePayload(startupPayload);
      }
    } catch (final RuntimeException ignored) {
      Log.w("PerformancePlugin", "Could not capture native startup timing", ignored);
    }
  }

  static void registerStartInfoListener(final Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      return;
    }
    final ActivityManager activityManager = context.getSystemService(ActivityManager.class);
    if (activityManager == null) {
      return;
    }

    try {
      // Runnable::run handles each record on the thread that reports completion, and the lambda
      // holds context for as long as the listener stays registered.
      activityManager.addApplicationStartInfoCompletionListener(Runnable::run, startInfo -> handleStartInfo(context, startInfo));
    } catch (final RuntimeException ignored) {
      Log.w("PerformancePlugin", "Could not collect native startup timing", ignored);
    }
  }
}
