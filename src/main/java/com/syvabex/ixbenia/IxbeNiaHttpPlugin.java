/*
 * Exposes the IxbeNiaHttp Capacitor plugin with its transport reported as disabled: request always
 * rejects, getCapabilities answers enabled false along with the allowed origins, and cancel
 * records ids. Tracked requests live in a concurrent map that cancel and handleOnDestroy empty,
 * while the cancellation set, a plain LinkedHashSet, is touched only from synchronized methods.
 */
package com.syvabex.ixbenia;

import android.view.MotionEvent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

@CapacitorPlugin(name = "IxbeNiaHttp")
public class IxbeNiaHttpPlugin extends Plugin {

    private final Map<String, IxbeNiaRequest> requests = new ConcurrentHashMap<>();
    private final LinkedHashSet<String> cancellations = new LinkedHashSet<>();

    /**
     * Forwards touch events to the touch forwarder.
     */
    public static void handleTouchEvent(MotionEvent motionEvent) {
        TouchForwarder.forward(motionEvent);
    }

    private TouchForwarder transport;

    @Override
    public void load() {
    }

    private void notifyChallengeState(String state) {
        JSObject data = new JSObject();
        data.put("state", state);
        notifyListeners("challengeState", data);
    }

    private void rememberCancellation(String requestId) {
        if (requestId.isEmpty()) return;

        cancellations.add(requestId);

        // Insertion order makes the first element the oldest, so adding a 257th distinct id evicts
        // the first; re-adding a known id does not refresh its place.
        if (cancellations.size() > 256) {
            cancellations.remove(cancellations.iterator().next());
        }
    }

    @PluginMethod
    public synchronized void request(PluginCall call) {
        call.reject("Protected transport is disabled");
    }

    @PluginMethod
    public synchronized void cancel(PluginCall call) {
        String requestId = call.getString("requestId", "");
        // The call resolves whether or not a request with that id was tracked, and an empty id is
        // not remembered.
        IxbeNiaRequest request = requests.remove(requestId);
        rememberCancellation(requestId);
        call.resolve();
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        JSObject result = new JSObject();
        result.put("enabled", false);

        JSONArray origins = new JSArray();
        for (String origin : IxbeNiaConfig.allowedOrigins) {
            origins.put(origin);
        }

        result.put("allowedOrigins", origins);
        call.resolve(result);
    }

    @Override
    protected synchronized void handleOnDestroy() {
        // Each pending request is failed with no code before the map and the cancellation history
        // are cleared.
        for (IxbeNiaRequest request : requests.values()) {
            request.fail("Protected transport destroyed", null);
        }
        requests.clear();
        cancellations.clear();
    }
}
