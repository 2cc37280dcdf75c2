/*
 * Provides analytics hooks that do nothing: track and report have empty bodies, and currentValue
 * always returns null.
 */
package com.syvabex;

import java.util.Map;

abstract class StubAnalytics {
  static void track(final String eventName, final Map parameters) {
  }

  static String currentValue() {
    return null;
  }

  static void report(final boolean isManual, final String navigationMode) {
  }
}
