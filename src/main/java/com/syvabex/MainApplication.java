package com.syvabex;

import android.app.Application;

import co.lorbemex.android.UjetPayloadType;
import co.lorbemex.android.UjetRequestListener;
import co.lorbemex.android.UjetTokenCallback;

import com.syvabex.ujetcapacitor.UjetCapacitorPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's Application. The SDK asks it to sign payloads; the JavaScript side signs them, so each request goes to
 * UjetCapacitorPlugin, which hands it to JavaScript as a signPayloadRequest event. The plugin itself calls Ujet.init
 * when JavaScript calls initialize.
 */
public class MainApplication extends Application implements UjetRequestListener {

    @Override
    public void onSignPayloadRequest(Map<String, ?> payload, UjetPayloadType payloadType, UjetTokenCallback tokenCallback) {
        UjetCapacitorPlugin plugin = UjetCapacitorPlugin.getInstance();
        // No plugin before the bridge has loaded it or after it is destroyed: nobody can sign
        if (plugin == null) {
            tokenCallback.onError();
            return;
        }
        plugin.handleSignPayloadRequest(new HashMap<>(payload), payloadType, tokenCallback);
    }

    @Override
    public String onRequestPushToken() {
        return null;
    }
}
