package co.lorbemex.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.lorbemex.android.clean.entity.company.Company;
import co.lorbemex.android.common.util.ApplicationUtil;
import co.lorbemex.android.commons.libs.uson.Uson;
import co.lorbemex.android.data.constant.KVSType;
import co.lorbemex.android.data.model.Call;
import co.lorbemex.android.data.model.Chat;
import co.lorbemex.android.data.model.Communication;
import co.lorbemex.android.data.repository.CallRepository;
import co.lorbemex.android.data.repository.RateRepository;
import co.lorbemex.android.internal.Configuration;
import co.lorbemex.android.smartaction.data.SmartActionType;

/**
 * State of the SDK kept on the device for one company key: the company, the running call or chat,
 * the end user's language and VoIP provider, the ongoing smart action and a few flags. Values are
 * stored in preferences, so they survive a restart of the app.
 */
public class LocalRepository {

    private static final String PREF_NAME_PREFIX = "co.lorbemex.android.data.local.";

    private static final String KEY_COMPANY = "company";
    private static final String KEY_CALL = "call";
    private static final String KEY_CHAT = "chat";
    private static final String KEY_USER_PREFERRED_LANGUAGE = "user_preferred_language";
    private static final String KEY_PREFERRED_VOIP_PROVIDER = "preferred_voip_provider";
    private static final String KEY_ONGOING_SMART_ACTION_ID = "ongoing_smart_action_id";
    private static final String KEY_ONGOING_SMART_ACTION_TYPE = "ongoing_smart_action_type";
    private static final String KEY_ONGOING_SMART_ACTION_PSA = "ongoing_smart_action_psa";
    private static final String KEY_ONGOING_PSA = "ongoing_psa";
    private static final String KEY_PENDING_PSA_RESULTS_SENT = "pending_psa_results_sent";
    private static final String KEY_CALL_TRANSFERRING = "call_transferring";
    private static final String KEY_KVS_PREFIX = "kvs.";

    @Nullable
    private static LocalRepository instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final Uson uson = Uson.getInstance();
    private final RateRepository rateRepository;
    private final CallRepository callRepository;
    private final String companyKey;

    private LocalRepository(Context context, Configuration configuration) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(
                PREF_NAME_PREFIX + configuration.getCompanyKey(), Context.MODE_PRIVATE);
        this.rateRepository = new RateRepository(preferences, uson);
        this.callRepository = new CallRepository(preferences);
        this.companyKey = configuration.getCompanyKey();
    }

    /**
     * The repository of the configured company. A new one is made when the company key or the
     * application changes.
     */
    public static synchronized LocalRepository getInstance(Context context, Configuration configuration) {
        if (instance == null || !instance.companyKey.equals(configuration.getCompanyKey())
                || instance.context != context.getApplicationContext()) {
            instance = new LocalRepository(context, configuration);
        }
        return instance;
    }

    /**
     * The company subdomain as configured: saved settings, then manifest meta-data, then the
     * string resource.
     */
    @Nullable
    public String getSubdomain() {
        String subdomain = context.getSharedPreferences("co.lorbemex.android.internal.config", Context.MODE_PRIVATE)
                .getString("subdomain", null);
        if (subdomain == null || subdomain.isEmpty()) {
            subdomain = ApplicationUtil.INSTANCE.getMetaDataString(context, "co.lorbemex.android.subdomain");
        }
        if (subdomain == null || subdomain.isEmpty()) {
            subdomain = ApplicationUtil.INSTANCE.getStringByName(context, "ujet_subdomain");
        }
        return subdomain;
    }

    @Nullable
    public Company getCompany() {
        return uson.deserialize(preferences.getString(KEY_COMPANY, null), Company.class);
    }

    public void setCompany(@Nullable Company company) {
        putJson(KEY_COMPANY, company);
    }

    /**
     * The running (or scheduled) call, null when there is none.
     */
    @Nullable
    public Call getCall() {
        return uson.deserialize(preferences.getString(KEY_CALL, null), Call.class);
    }

    public void setCall(@Nullable Call call) {
        putJson(KEY_CALL, call);
    }

    /**
     * The running chat, null when there is none.
     */
    @Nullable
    public Chat getChat() {
        return uson.deserialize(preferences.getString(KEY_CHAT, null), Chat.class);
    }

    public void setChat(@Nullable Chat chat) {
        putJson(KEY_CHAT, chat);
    }

    /**
     * The running call, else the running chat, else null.
     */
    public Communication getOngoingCommunication() {
        Call call = getCall();
        return call != null ? call : getChat();
    }

    @NonNull
    public RateRepository getRateRepository() {
        return rateRepository;
    }

    @NonNull
    public CallRepository getCallRepository() {
        return callRepository;
    }

    @Nullable
    public String getUserPreferredLanguage() {
        return preferences.getString(KEY_USER_PREFERRED_LANGUAGE, null);
    }

    public void setUserPreferredLanguage(@Nullable String language) {
        preferences.edit().putString(KEY_USER_PREFERRED_LANGUAGE, language).apply();
    }

    /**
     * The transport type of the VoIP provider the running call uses.
     */
    @Nullable
    public String getPreferredVoipProvider() {
        return preferences.getString(KEY_PREFERRED_VOIP_PROVIDER, null);
    }

    public void setPreferredVoipProvider(@Nullable String provider) {
        preferences.edit().putString(KEY_PREFERRED_VOIP_PROVIDER, provider).apply();
    }

    /**
     * Registers the smart action being run.
     *
     * @param smartActionId   Server id of the action, 0 for one started in the SDK
     * @param smartActionType Type of the action
     * @param psa             True when an agent requested it (push), false for one the end user started
     */
    public void setOngoingSmartAction(int smartActionId, @NonNull SmartActionType smartActionType, boolean psa) {
        preferences.edit()
                .putInt(KEY_ONGOING_SMART_ACTION_ID, smartActionId)
                .putString(KEY_ONGOING_SMART_ACTION_TYPE, smartActionType.name())
                .putBoolean(KEY_ONGOING_SMART_ACTION_PSA, psa)
                .apply();
    }

    @Nullable
    public SmartActionType getOngoingSmartAction() {
        String name = preferences.getString(KEY_ONGOING_SMART_ACTION_TYPE, null);
        if (name == null) {
            return null;
        }
        try {
            return SmartActionType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The server id of the ongoing smart action, 0 when none or started in the SDK.
     */
    public int getOngoingSmartActionId() {
        return preferences.getInt(KEY_ONGOING_SMART_ACTION_ID, 0);
    }

    /**
     * True while a smart action an agent requested is running.
     */
    public boolean isOngoingSmartActionAgentRequest() {
        return getOngoingSmartAction() != null && preferences.getBoolean(KEY_ONGOING_SMART_ACTION_PSA, false);
    }

    public void clearOngoingSmartAction() {
        preferences.edit()
                .remove(KEY_ONGOING_SMART_ACTION_ID)
                .remove(KEY_ONGOING_SMART_ACTION_TYPE)
                .remove(KEY_ONGOING_SMART_ACTION_PSA)
                .apply();
    }

    /**
     * True while pre-session smart actions are shown.
     */
    public boolean isOngoingPsa() {
        return preferences.getBoolean(KEY_ONGOING_PSA, false);
    }

    public void setOngoingPsa(boolean ongoing) {
        preferences.edit().putBoolean(KEY_ONGOING_PSA, ongoing).apply();
    }

    public boolean isPendingPsaResultsSent() {
        return preferences.getBoolean(KEY_PENDING_PSA_RESULTS_SENT, false);
    }

    public void setPendingPsaResultsSent(boolean sent) {
        preferences.edit().putBoolean(KEY_PENDING_PSA_RESULTS_SENT, sent).apply();
    }

    public boolean isCallTransferring() {
        return preferences.getBoolean(KEY_CALL_TRANSFERRING, false);
    }

    public void setIsCallTransferring(boolean transferring) {
        preferences.edit().putBoolean(KEY_CALL_TRANSFERRING, transferring).apply();
    }

    @Nullable
    public String getKVS(@NonNull KVSType type) {
        return preferences.getString(KEY_KVS_PREFIX + type.getKey(), null);
    }

    public void setKVS(@NonNull KVSType type, @Nullable String value) {
        preferences.edit().putString(KEY_KVS_PREFIX + type.getKey(), value).apply();
    }

    /**
     * Forgets what belongs to the last session (communication, smart action, PSA and transfer
     * flags, wait-time estimate) when a new session starts. The company, the language and the
     * rating state are kept.
     */
    public void clearSessionData() {
        preferences.edit()
                .remove(KEY_CALL)
                .remove(KEY_CHAT)
                .remove(KEY_PREFERRED_VOIP_PROVIDER)
                .remove(KEY_ONGOING_SMART_ACTION_ID)
                .remove(KEY_ONGOING_SMART_ACTION_TYPE)
                .remove(KEY_ONGOING_SMART_ACTION_PSA)
                .remove(KEY_ONGOING_PSA)
                .remove(KEY_PENDING_PSA_RESULTS_SENT)
                .remove(KEY_CALL_TRANSFERRING)
                .apply();
        callRepository.clear();
    }

    private void putJson(String key, @Nullable Object value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, uson.serialize(value)).apply();
        }
    }
}
