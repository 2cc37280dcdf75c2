package co.lorbemex.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.Map;

import co.lorbemex.android.UjetCustomData;
import co.lorbemex.android.UjetPreferredChannel;

/**
 * What the host asked for when it started the SDK (menu key, IVR number, ticket, custom data,
 * preferred channel, skip splash) and a few flags of the running session. The skip-splash choice
 * is kept in {@link #getPreferences()} under "skip_splash"; the rest lives in memory.
 */
public class UjetContext {

    private static final String PREF_NAME = "co.lorbemex.android.data.context";
    private static final String KEY_SKIP_SPLASH = "skip_splash";

    @Nullable
    private static UjetContext instance;

    private final SharedPreferences preferences;

    @Nullable
    private String menuKey;
    @Nullable
    private String ivrPhoneNumber;
    @Nullable
    private String ticketId;
    @Nullable
    private UjetCustomData customData;
    @Nullable
    private UjetPreferredChannel preferredChannel;
    private boolean startHandled;
    private boolean waitTimesRequested;
    private boolean menuShown;
    private boolean launchedFromMenu;

    private UjetContext(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized UjetContext getInstance(Context context) {
        if (instance == null) {
            instance = new UjetContext(context);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void setSkipSplash(boolean skipSplash) {
        preferences.edit().putBoolean(KEY_SKIP_SPLASH, skipSplash).apply();
    }

    /**
     * The menu key (direct access key) the host started the SDK with, null for the menu tree.
     */
    @Nullable
    public String getMenuKey() {
        return menuKey;
    }

    public void setMenuKey(@Nullable String menuKey) {
        this.menuKey = menuKey;
    }

    @Nullable
    public String getIvrPhoneNumber() {
        return ivrPhoneNumber;
    }

    public void setIvrPhoneNumber(@Nullable String ivrPhoneNumber) {
        this.ivrPhoneNumber = ivrPhoneNumber;
    }

    @Nullable
    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(@Nullable String ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * Unsigned custom data sent with the chat or call the end user starts.
     */
    @Nullable
    public UjetCustomData getCustomData() {
        return customData;
    }

    public void setCustomData(@Nullable UjetCustomData customData) {
        this.customData = customData;
    }

    /**
     * The host's custom data of this session as key/value pairs, added to the session events the
     * host receives; null without custom data.
     */
    @Nullable
    public Map<String, ?> getSessionData() {
        return customData == null ? null : customData.getData();
    }

    @Nullable
    public UjetPreferredChannel getPreferredChannel() {
        return preferredChannel;
    }

    public void setPreferredChannel(@Nullable UjetPreferredChannel preferredChannel) {
        this.preferredChannel = preferredChannel;
    }

    /**
     * False from each Ujet.start until the first screen has acted on the start options.
     */
    public boolean isStartHandled() {
        return startHandled;
    }

    public void setStartHandled(boolean startHandled) {
        this.startHandled = startHandled;
    }

    public boolean getWaitTimesRequested() {
        return waitTimesRequested;
    }

    public void setWaitTimesRequested(boolean waitTimesRequested) {
        this.waitTimesRequested = waitTimesRequested;
    }

    public boolean getMenuShown() {
        return menuShown;
    }

    public void setMenuShown(boolean menuShown) {
        this.menuShown = menuShown;
    }

    /**
     * True when the running chat or call was started from the menu screen rather than directly by
     * menu key.
     */
    public boolean getLaunchedFromMenu() {
        return launchedFromMenu;
    }

    public void setLaunchedFromMenu(boolean launchedFromMenu) {
        this.launchedFromMenu = launchedFromMenu;
    }
}
