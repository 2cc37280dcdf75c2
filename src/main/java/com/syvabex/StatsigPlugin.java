/*
 * Exposes feature gates, experiments, layers, event logging and user switching from the Statsig
 * Android SDK to JavaScript through Capacitor plugin calls. Most methods reject when their
 * required name or key is missing, then call the static Statsig API and resolve with a value
 * object or with nothing. buildUser and the two map converters translate between call data and SDK
 * types. initialize resolves from the SDK's initialization callback. updateUser resolves either
 * from its callback or after a timeout, whichever comes first.
 */
package com.syvabex;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.statsig.androidsdk.DynamicConfig;
import com.statsig.androidsdk.IStatsigCallback;
import com.statsig.androidsdk.InitializationDetails;
import com.statsig.androidsdk.Statsig;
import com.statsig.androidsdk.StatsigOptions;
import com.statsig.androidsdk.StatsigUser;
import com.statsig.androidsdk.Tier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "StatsigPlugin")
public class StatsigPlugin extends Plugin {

    private StatsigUser buildUser(JSObject userObj) {
        // A missing user object yields a user with a null userID. Otherwise each optional field is
        // set only when present, so absent keys leave the SDK's own defaults.
        if (userObj == null) {
            return new StatsigUser(null);
        }

        StatsigUser statsigUser = new StatsigUser(userObj.getString("userID"));

        JSObject customIDs = userObj.getJSObject("customIDs");
        if (customIDs != null) {
            Map<String, String> customIDMap = new HashMap<>();
            Iterator<String> keys = customIDs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                customIDMap.put(key, customIDs.getString(key));
            }
            statsigUser.setCustomIDs(customIDMap);
        }

        String email = userObj.getString("email");
        if (email != null) statsigUser.setEmail(email);

        String country = userObj.getString("country");
        if (country != null) statsigUser.setCountry(country);

        JSObject custom = userObj.getJSObject("custom");
        if (custom != null) {
            statsigUser.setCustom(jsObjectToMap(custom));
        }

        JSObject privateAttrs = userObj.getJSObject("privateAttributes");
        if (privateAttrs != null) {
            statsigUser.setPrivateAttributes(jsObjectToMap(privateAttrs));
        }

        return statsigUser;
    }



    // Convert JSObject to Map
    private Map<String, Object> jsObjectToMap(JSObject obj) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Values are copied as the JSON library holds them, so nested objects stay
                // JSONObject and arrays stay JSONArray rather than becoming maps or lists.
                map.put(key, obj.get(key));
            } catch (JSONException e) {
                // Skip invalid values
            }
        }
        return map;
    }
    // Convert a Map to a JSObject
    private JSObject mapToJSObject(Map<String, Object> map) {
        JSObject jsObject = new JSObject();
        // A null map gives an empty object instead of failing.
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                try {
                    // JSONObject.wrap returns null for values it cannot convert, and putting null
                    // into an org.json object removes the key, so such entries are dropped.
                    jsObject.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
                } catch (Exception e) {
                    // Skip entries that cannot be copied
                }
            }
        }
        return jsObject;
    }


    @PluginMethod
    public void checkGate(PluginCall call) {
        String gateName = call.getString("gateName");
        if (gateName == null) {
            call.reject("No gateName provided");
            return;
        }

        boolean result = Statsig.checkGate(gateName);
        JSObject ret = new JSObject();
        ret.put("value", result);
        call.resolve(ret);
    }

    @PluginMethod
    public void getExperiment(PluginCall call) {
        String experimentName = call.getString("experimentName");
        if (experimentName == null) {
            call.reject("No experimentName provided");
            return;
        }
        DynamicConfig dc = Statsig.getConfig(experimentName);

        JSObject ret = new JSObject();
        // The config's value map is converted with mapToJSObject and returned under value.
        ret.put("value", mapToJSObject(dc.getValue()));
        call.resolve(ret);
    }

    @PluginMethod
    public void getLayer(PluginCall call) {
        String layerName = call.getString("layerName");
        if (layerName == null) {
            call.reject("No layerName provided");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("value", mapToJSObject(Statsig.getLayer(layerName).getValue()));
        call.resolve(ret);
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        String sdkKey = call.getString("sdkKey");
        if (sdkKey == null) {
            call.reject("No sdkKey provided");
            return;
        }

        JSObject userObj = call.getObject("user");
        StatsigUser user = buildUser(userObj);

        StatsigOptions options = new StatsigOptions();
        JSObject optionsObj = call.getObject("options");
        // The default stays when options or the key is missing or getLong throws. For example,
        // options { initTimeoutMs: 3000 } sets 3000 ms.
        long initTimeoutMs = 10000L; // Default to 10 seconds
        if (optionsObj != null && optionsObj.has("initTimeoutMs")) {
            try {
                initTimeoutMs = optionsObj.getLong("initTimeoutMs");
            } catch (JSONException e) {
                // If there's an error, keep the default of 10 seconds
            }
        }
        options.setInitTimeoutMs(initTimeoutMs);

        // With no options object at all, no tier is set, so the SDK's own default applies.
        if (optionsObj != null) {
            String environment = optionsObj.getString("environment");
            if ("production".equals(environment)) {
                options.setTier(Tier.PRODUCTION);
            } else if ("staging".equals(environment)) {
                options.setTier(Tier.STAGING);
            } else {
                // Default to development if not specified or invalid
                options.setTier(Tier.DEVELOPMENT);
            }
        }

        // getActivity() must be non-null at this point. The call resolves from the details
        // callback whatever the details contain and never rejects, so a failed initialization
        // still resolves the promise.
        Statsig.initializeAsync(getActivity().getApplication(), sdkKey, user, new IStatsigCallback() {
            @Override
            public void onStatsigInitialize(InitializationDetails details) {
                call.resolve();
            }

            @Override
            public void onStatsigInitialize() {
                // not used
            }

            @Override
            public void onStatsigUpdateUser() {
                // not used
            }
        }, options);
    }

    @PluginMethod
    public void logEvent(PluginCall call) {
        String eventName = call.getString("eventName");
        if (eventName == null) {
            call.reject("No eventName provided");
            return;
        }

        JSObject metadata = call.getObject("metadata");
        Map<String, String> metadataMap = null;
        // Metadata is passed as a string map, and stays null when the call has no metadata object.
        if (metadata != null) {
            metadataMap = new HashMap<>();
            Iterator<String> it = metadata.keys();
            while (it.hasNext()) {
                String k = it.next();
                metadataMap.put(k, metadata.getString(k));
            }
        }
        String stringValue = call.getString("value");


        // The same value key is read both ways and a string takes priority. For example, value "5"
        // logs as a string, while value 5 logs as a double.
        Double doubleValue = call.getDouble("value");

        if (stringValue != null) {
            // If the value is actually a string, call logEvent(String,...)
            Statsig.logEvent(eventName, stringValue, metadataMap);
        } else if (doubleValue != null) {
            // Otherwise log the numeric value if present
            Statsig.logEvent(eventName, doubleValue, metadataMap);
        } else {
            // No value given: log the event without one
            Statsig.logEvent(eventName,  metadataMap);
        }

        call.resolve();
    }

    @PluginMethod
    public void shutdown(PluginCall call) {
        // The call resolves as soon as Statsig.shutdown returns.
        Statsig.shutdown();
        call.resolve();
    }

    @PluginMethod
    public void updateUser(PluginCall call) {
        JSObject userObj = call.getObject("user");
        StatsigUser user = buildUser(userObj);

        // Without a timeout, a stalled user update would leave the JS promise pending.
        // optLong, as JSON gives a whole number as an Integer, which PluginCall.getLong does not take
        long timeoutMs = call.getData().optLong("timeoutMs", 10000L); // Default to 10 seconds

        // Use an AtomicBoolean to ensure we only resolve once
        AtomicBoolean resolved = new AtomicBoolean(false);
        // The timeout is posted to the main looper. Whichever of the timeout and the SDK callback
        // flips resolved first resolves the call, and the other does nothing.
        Handler handler = new Handler(Looper.getMainLooper());

        // Schedule timeout
        handler.postDelayed(() -> {
            if (resolved.compareAndSet(false, true)) {
                // The timeout also resolves without error, so JavaScript cannot tell a timed-out
                // update from a completed one.
                call.resolve();
            }
        }, timeoutMs);

        Statsig.updateUserAsync(user, new IStatsigCallback() {
            @Override
            public void onStatsigUpdateUser() {
                if (resolved.compareAndSet(false, true)) {
                    // removeCallbacksAndMessages(null) clears every pending post on this handler.
                    // Because the handler is created per call, that is only this call's timeout.
                    handler.removeCallbacksAndMessages(null);
                    call.resolve();
                }
            }

            @Override
            public void onStatsigInitialize(InitializationDetails details) {
                // not used
            }

            @Override
            public void onStatsigInitialize() {
                // not used
            }
        }, null);
    }
}
