package co.lorbemex.android;

import android.app.Application;

import co.lorbemex.android.internal.UjetInternal;

import java.util.Map;

/**
 * Public entry point. Every method forwards to UjetInternal without adding checks of its own.
 */
public class Ujet {

    /**
     * Initialize UJET
     *
     * @param application Application instance
     * @return If initialization is success, return true.
     * Otherwise, return false.
     */
    public static boolean init(Application application) {
        // Uses a UjetOption built with only the builder defaults.
        return UjetInternal.init(application, new UjetOption.Builder().build());
    }

    /**
     * Initialize UJET
     *
     * @param application Application instance
     * @param options UJET Options
     * @return If initialization is success, return true.
     * Otherwise, return false.
     */
    public static boolean init(Application application, UjetOption options) {
        return UjetInternal.init(application, options);
    }

    /**
     * Start UJET
     *
     * @param options UJET場の開始オプション
     */
    public static void start(UjetStartOptions options) {
        // Preferred start path. The options carry what the deprecated overloads pass positionally.
        UjetInternal.start(options);
    }

    /**
     * Start UJET
     *
     * @param menuKey not used
     * @deprecated Use UjetStartOptions instead
     */
    @Deprecated
    public static void start(String menuKey) {
        // Deprecated overloads pass UjetInternal.start five arguments by position: menu key,
        // custom data, IVR PIN, the flag startIvr sets, and the flag startWithoutSplash sets. Here
        // all are null or false, so menuKey is ignored.
        UjetInternal.start(null, null, null, false, false);
    }

    /**
     * Start UJET with menu key
     *
     * @param menuKey not used
     * @param version menu key to start with
     * @deprecated Use UjetStartOptions instead
     */
    @Deprecated
    public static void start(String menuKey, String version) {
        // The version argument, not menuKey, fills the menu key slot.
        UjetInternal.start(version, null, null, false, false);
    }

    /**
     * Start UJET with menu key
     *
     * @param menuKey UJET場の開始オプションのメニューキー
     * @deprecated Use UjetStartOptions instead
     */
    @Deprecated
    public static void startWithMenuKey(String menuKey) {
        UjetInternal.start(menuKey, null, null, false, false);
    }

    /**
     * Start UJET with menu key and custom data
     * In this invocation, you can set custom data for the UJET agent to view.
     *
     * @param menuKey UJET場の開始オプションのメニューキー
     * @param customData カスタムデータ
     * @deprecated Use UjetStartOptions instead
     */
    @Deprecated
    public static void startWithMenuKeyAndCustomData(String menuKey, UjetCustomData customData) {
        UjetInternal.start(menuKey, customData, null, false, false);
    }

    /**
     * Start UJET with custom data
     * In this invocation, you can set custom data for the UJET agent to view.
     *
     * @param customData カスタムデータ
     * @deprecated Use UjetStartOptions instead
     */
    @Deprecated
    public static void startWithCustomData(UjetCustomData customData) {
        UjetInternal.start(null, customData, null, false, false);
    }

    /**
     * Start UJET with custom data
     * In this invocation, you can set custom data for the UJET agent to view.
     *
     * @param customData カスタムデータ
     * @param menuKey not used
     * @deprecated Use UjetStartOptions instead
     */
    @Deprecated
    public static void startWithCustomData(String menuKey, UjetCustomData customData) {
        // menuKey is dropped. Only custom data is passed, as in the one-argument overload.
        UjetInternal.start(null, customData, null, false, false);
    }

    /**
     * Start UJET with menu key and custom data
     * In this invocation, you can set custom data for the UJET agent to view.
     *
     * @param menuKey not used
     * @param customData カスタムデータ
     * @param version menu key to start with
     * @deprecated Use UjetStartOptions instead
     */
    @Deprecated
    public static void startWithCustomData(String menuKey, String version, UjetCustomData customData) {
        // As in start(menuKey, version), version is passed in the menu key slot.
        UjetInternal.start(version, customData, null, false, false);
    }

    /**
     * Start UJET without splash
     * @deprecated Use UjetStartOptions instead
     */
    @Deprecated
    public static void startWithoutSplash() {
        UjetInternal.start(null, null, null, false, true);
    }

    /**
     * Start IVR UJET
     *
     * @deprecated Use UjetStartOptions instead
     */
    @Deprecated
    public static void startIvr() {
        UjetInternal.start(null, null, null, true, false);
    }

    /**
     * Start IVR UJET
     *
     * @param ivrPin IVRモードのPIN
     * @deprecated Use UjetStartOptions instead
     */
    @Deprecated
    public static void startIvr(String ivrPin) {
        // The PIN is passed along with the IVR flag. startIvr() passes a null PIN instead.
        UjetInternal.start(null, null, ivrPin, true, false);
    }

    /**
     * Update UJET Options
     *
     * @param options UJET Options
     */
    public static void setOptions(UjetOption options) {
        UjetInternal.setOptions(options);
    }

    /**
     * Disconnect from UJET
     *
     * @param notifyCallback callback notified of the result
     */
    public static void disconnect(UjetResponseCallback notifyCallback) {
        UjetInternal.disconnect(notifyCallback);
    }

    /**
     * Provide custom alerts when host client receives a CoBrowse session.
     *
     * @param provider CoBrowse alert provider
     */
    public static void setCoBrowseAlertProvider(CoBrowseAlertProvider provider) {
        UjetInternal.setCoBrowseAlertProvider(provider);
    }

    /**
     * Enables receiving SDK additional errors.
     *
     * @param errorCallback UjetErrorCallbackにUJETの一般エラーを通知
     * @deprecated Please use {@link #setUjetErrorListener(UjetErrorListener)}
     */
    @Deprecated
    public static void setUjetErrorCallback(UjetErrorCallback errorCallback) {
        // The deprecated callback setter and the listener setter forward to separate UjetInternal
        // methods.
        UjetInternal.setUjetErrorCallback(errorCallback);
    }

    /**
     * Enables receiving SDK additional errors.
     *
     * @param errorListener UjetErrorListener to notify about UJET General Errors
     */
    public static void setUjetErrorListener(UjetErrorListener errorListener) {
        UjetInternal.setUjetErrorListener(errorListener);
    }

    /**
     * Hide UJET
     */
    public static Boolean hideSDK() {
        // The boxed Boolean is returned exactly as UjetInternal gives it.
        return UjetInternal.hideSDK();
    }

    /**
     * Get UJET status
     */
    public static UjetStatus getStatus() {
        return UjetInternal.getStatus();
    }

    /**
     * Checks whether UJET SDK can handle the given push data.
     *
     * @param data Remote message data
     * @return indicate whether UJET SDK can handle the message
     */
    public static boolean canHandlePush(Map<String, String> data) {
        return UjetInternal.canHandlePush(data);
    }

    /**
     * Clears the cached user data.
     */
    public static void clearUserData() {
        UjetInternal.clearUserData();
    }

    /**
     * Web Form callback
     *
     * @param webFormListener UjetWebFormListener
     */
    public static void setUjetWebFormListener(UjetWebFormListener webFormListener) {
        UjetInternal.setUjetWebFormListener(webFormListener);
    }

    /**
     * Event notification listener
     *
     * @param eventListener UjetEventListener
     */
    public static void setUjetEventNotificationListener(UjetEventListener eventListener) {
        // Forwards to setUjetEventListener, so the public name differs from the internal one.
        UjetInternal.setUjetEventListener(eventListener);
    }

}
