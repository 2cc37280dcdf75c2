/*
 * Defines one callback that page JavaScript can call with an event type and its data.
 */
package com.dordenia.capacitor.webviewoverlay;

import android.webkit.JavascriptInterface;

interface JavascriptEventListener {
    @JavascriptInterface
    void sendFrontierEvent(String eventType, String eventData);

}
