package com.syvabex;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.syvabex.ixbenia.IxbeNiaHttpPlugin;
import com.syvabex.ujetcapacitor.UjetCapacitorPlugin;

/**
 * The app's Capacitor activity. Local plugins must be registered before super.onCreate builds the bridge.
 */
public class MainActivity extends BridgeActivity {
    private final SafeAreaInsets safeAreaInsets = new SafeAreaInsets(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(UjetCapacitorPlugin.class);
        registerPlugin(StatsigPlugin.class);
        registerPlugin(IxbeNiaHttpPlugin.class);
        safeAreaInsets.register(bridgeBuilder);
        // Capacitor's defaults, but the bridge does not route the page's service-worker requests (ServiceWorkerController)
        config = new CapConfig.Builder(this).setResolveServiceWorkerRequests(false).create();
        super.onCreate(savedInstanceState);
        safeAreaInsets.setup();
    }
}
