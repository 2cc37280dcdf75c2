package co.lorbemex.android.data.repository;

import android.content.SharedPreferences;

/**
 * Call state kept across screens: the expected wait of an instant call (0 = not fetched yet), when
 * that estimate expires, and the id and connected time of the running call.
 */
public class CallRepository {

    private static final String KEY_EXPECTED_WAIT_TIME = "co.lorbemex.android.call.expected_wait_time";
    private static final String KEY_WAIT_TIME_UPDATE_TIME = "co.lorbemex.android.call.wait_time_update_time";
    private static final String KEY_CALL_ID = "co.lorbemex.android.call.call_id";
    private static final String KEY_CONNECTED_TIME = "co.lorbemex.android.call.connected_time";

    private final SharedPreferences preferences;

    public CallRepository(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * The stored estimate in seconds, or 0 when there is none or it has expired.
     */
    public int getExpectedWaitTime() {
        if (System.currentTimeMillis() > preferences.getLong(KEY_WAIT_TIME_UPDATE_TIME, 0L)) {
            return 0;
        }
        return preferences.getInt(KEY_EXPECTED_WAIT_TIME, 0);
    }

    public void setExpectedWaitTime(int seconds) {
        preferences.edit().putInt(KEY_EXPECTED_WAIT_TIME, seconds).apply();
    }

    /**
     * @param updateTime Epoch milliseconds after which the estimate is fetched again
     */
    public void setWaitTimeUpdateTime(long updateTime) {
        preferences.edit().putLong(KEY_WAIT_TIME_UPDATE_TIME, updateTime).apply();
    }

    public void setCallId(int callId) {
        preferences.edit().putInt(KEY_CALL_ID, callId).apply();
    }

    public void setConnectedTime(long connectedTime) {
        preferences.edit().putLong(KEY_CONNECTED_TIME, connectedTime).apply();
    }

    public void clear() {
        preferences.edit()
                .remove(KEY_EXPECTED_WAIT_TIME)
                .remove(KEY_WAIT_TIME_UPDATE_TIME)
                .remove(KEY_CALL_ID)
                .remove(KEY_CONNECTED_TIME)
                .apply();
    }
}
