/*
 * Bridges a Capacitor JavaScript layer to the Ujet Android SDK. JS first calls initialize, which
 * saves company credentials into a private preferences file and initializes the SDK; it then calls
 * startCall to open a chat or call session. SDK events, error codes, web forms and payload-signing
 * requests go back to JS as listener notifications. Signing and web-form callbacks wait in maps
 * keyed by a random UUID until JS answers with the matching respond or sign method, and unanswered
 * signing requests fail after 60 seconds. Voice escalation parks the JS call, disconnects and
 * hides the SDK, then re-initializes it and starts a call-channel session from a delayed
 * main-looper task. The flags isInitialized, hasCredentials and listenersRegistered decide which
 * methods may proceed.
 */
package com.syvabex.ujetcapacitor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import co.lorbemex.android.Ujet;
import co.lorbemex.android.UjetCustomData;
import co.lorbemex.android.UjetErrorListener;
import co.lorbemex.android.UjetEventListener;
import co.lorbemex.android.UjetEventType;
import co.lorbemex.android.UjetOption;
import co.lorbemex.android.UjetPayloadType;
import co.lorbemex.android.UjetPreferredChannel;
import co.lorbemex.android.UjetResponseCallback;
import co.lorbemex.android.UjetStartOptions;
import co.lorbemex.android.UjetStatus;
import co.lorbemex.android.UjetTokenCallback;
import co.lorbemex.android.UjetWebFormCallback;
import co.lorbemex.android.UjetWebFormListener;
import co.lorbemex.android.modulemanager.common.ui.UjetStylesOptions;
import co.lorbemex.android.modulemanager.common.ui.domain.AgentMessageStyle;
import co.lorbemex.android.modulemanager.common.ui.domain.BorderStyle;
import co.lorbemex.android.modulemanager.common.ui.domain.ChatHeaderStyle;
import co.lorbemex.android.modulemanager.common.ui.domain.ChatInputBarStyle;
import co.lorbemex.android.modulemanager.common.ui.domain.ChatInputFieldStyle;
import co.lorbemex.android.modulemanager.common.ui.domain.ChatStyles;
import co.lorbemex.android.modulemanager.common.ui.domain.ConsumerMessageStyle;
import co.lorbemex.android.modulemanager.common.ui.domain.ContentCardStyle;
import co.lorbemex.android.modulemanager.common.ui.domain.DividerStyle;
import co.lorbemex.android.modulemanager.common.ui.domain.FontStyle;
import co.lorbemex.android.modulemanager.common.ui.domain.TextStyle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@CapacitorPlugin(name = "UjetCapacitor")
public class UjetCapacitorPlugin extends Plugin {

  /**
   * Seconds that handleSignPayloadRequest waits for JS before the SDK token callback receives
   * onError.
   */
  private static final long CALLBACK_TIMEOUT_SECONDS = 60;

  /**
   * Set in load and cleared in handleOnDestroy, so getInstance returns null before the plugin
   * loads and after it is destroyed.
   */
  private static UjetCapacitorPlugin instance;

  public static UjetCapacitorPlugin getInstance() {
    return instance;
  }

  private static final String TAG = "UjetCapacitorPlugin";
  /**
   * SDK-supplied metadata keys that extractFlatEventParams drops, so only the remaining
   * app-defined entries reach JS as eventParams.
   */
  private static final Set<String> SDK_METADATA_KEYS = new HashSet<>(Arrays.asList(
    "link", "session_id", "menu_key", "menu_id", "menu_name", "menu_path",
    "type", "timestamp", "duration", "company", "app_id", "app_version",
    "sdk_version", "device_model", "device_version", "application",
    "end_user_identifier"
  ));

  /**
   * Becomes true only after Ujet.init succeeds, in initialize or startPendingVoiceCall, and is
   * cleared on SdkTerminated and on destroy; startCall and disconnect require it.
   */
  private boolean isInitialized = false;
  /**
   * Set once initialize has saved credentials and never cleared in this class;
   * forceVoiceEscalation checks only this, because startPendingVoiceCall re-initializes the SDK
   * itself.
   */
  private boolean hasCredentials = false;
  /**
   * Keeps setupUjetListeners from registering twice; SdkTerminated and unregisterUjetListeners
   * reset it so that the next init registers the listeners again.
   */
  private boolean listenersRegistered = false;
  /**
   * menuKey and locale are overwritten by every initialize call, even one made after the SDK is
   * already initialized.
   */
  private String menuKey;
  private String locale;
  /**
   * Kept so the credentials can be written back to preferences after SdkTerminated and before the
   * re-init in startPendingVoiceCall.
   */
  private CompanyCredentials storedCredentials;
  /**
   * The escalation call that is still waiting to settle, together with its menu key; both are read
   * and cleared by startPendingVoiceCall on the main looper.
   */
  private volatile PluginCall pendingVoiceEscalation = null;
  private volatile String pendingVoiceMenuKey = null;
  /**
   * userData from the last fresh startCall, reused as custom data when an escalated voice call
   * starts.
   */
  private volatile JSObject lastUserData = null;

  /**
   * Pending SDK token callbacks keyed by callbackId; whichever comes first of signPayload,
   * signPayloadError or the timeout removes the entry, so the callback is answered once.
   */
  private final ConcurrentHashMap<String, UjetTokenCallback> jwtResponseCallbacks = new ConcurrentHashMap<>();
  /**
   * Timeout futures for the same callbackIds, cancelled when JS answers first.
   */
  private final ConcurrentHashMap<String, ScheduledFuture<?>> callbackTimeoutFutures = new ConcurrentHashMap<>();
  /**
   * Web form callbacks waiting for respondToWebForm or respondToWebFormError; unlike token
   * callbacks they have no timeout.
   */
  private final ConcurrentHashMap<String, UjetWebFormCallback> webFormCallbacks = new ConcurrentHashMap<>();
  /**
   * Every SDK start, disconnect and escalation step is posted through this handler onto the main
   * looper.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Single background thread that runs only the signing timeouts.
   */
  private final ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();

  /**
   * Copies each entry whose getString value is non-null into unsigned custom data, passing the key
   * as both of the first two arguments to set. A null data object leaves the builder untouched; an
   * empty one still sets an empty custom data object.
   */
  private void addCustomDataToBuilder(UjetStartOptions.Builder builder, JSObject data) {
    if (data == null) return;
    UjetCustomData customData = new UjetCustomData();
    Iterator<String> keys = data.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      String value = data.getString(key);
      if (value != null) {
        customData.set(key, key, value);
      }
    }
    builder.setUnsignedCustomData(customData);
  }

  /**
   * Copies the current configuration, sets the locale on the copy and writes it back into this
   * context's resources, so later resource lookups through the context use that locale; a null
   * context is ignored.
   */
  private void applyLocaleToContext(Context context, Locale locale) {
    if (context == null) return;

    Resources resources = context.getResources();
    Configuration configuration = new Configuration(resources.getConfiguration());
    configuration.setLocale(locale);
    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
  }

  /**
   * Sets the JVM default locale and the resources of both the plugin context and the activity;
   * when getResourceLocale is empty, nothing changes. It runs before every SDK init and every time
   * start options are built.
   */
  private void applyUjetLocale() {
    String resourceLocale = getResourceLocale();
    if (resourceLocale.isEmpty()) {
      return;
    }

    // For locale "en_gb", getResourceLocale returns "en-GB", and forLanguageTag turns that into
    // English with region GB.
    Locale locale = Locale.forLanguageTag(resourceLocale);
    Locale.setDefault(locale);
    applyLocaleToContext(getContext(), locale);
    applyLocaleToContext(getActivity(), locale);
    Log.d(TAG, "Applied UJET resource locale: " + resourceLocale);
  }

  /**
   * Builds the fixed chat styling that both init paths use. Colors are passed as named references
   * such as "ujet_card_body", sizes as numbers and corner radii as strings.
   */
  private UjetStylesOptions buildChatTheme() {
    FontStyle cardTitleFont = new FontStyle();
    cardTitleFont.setColorReference("ujet_card_title");
    cardTitleFont.setSize(15);

    FontStyle cardFont = new FontStyle();
    cardFont.setColorReference("ujet_card_body");
    cardFont.setSize(13);

    FontStyle buttonBodyFont = new FontStyle();
    buttonBodyFont.setColorReference("ujet_card_body");
    buttonBodyFont.setSize(13);

    FontStyle buttonSubtitleFont = new FontStyle();
    buttonSubtitleFont.setColorReference("ujet_card_subtitle");
    buttonSubtitleFont.setSize(13);

    BorderStyle contentCardBorder = new BorderStyle();
    contentCardBorder.setColor("ujet_card_border");
    contentCardBorder.setWidth(1);

    ContentCardStyle contentCardStyle = new ContentCardStyle();
    contentCardStyle.setBackgroundColor("ujet_content_card_background_color");
    contentCardStyle.setCornerRadius("20");
    contentCardStyle.setFont(cardFont);
    contentCardStyle.setBorder(contentCardBorder);
    contentCardStyle.setTitle(new TextStyle(cardTitleFont));
    contentCardStyle.setSubtitle(new TextStyle(buttonSubtitleFont));
    contentCardStyle.setBody(new TextStyle(buttonBodyFont));

    // The header hides the agent icon and the message tray, shows empty text and uses a zero-width
    // divider.
    ChatHeaderStyle headerStyle = new ChatHeaderStyle();
    headerStyle.setAgentIconVisible(false);
    headerStyle.setTextContent("");
    headerStyle.setMessageTrayVisible(false);
    DividerStyle dividerStyle = new DividerStyle();
    dividerStyle.setWidth(0);
    headerStyle.setDivider(dividerStyle);

    ChatInputFieldStyle inputFieldStyle = new ChatInputFieldStyle();
    inputFieldStyle.setCornerRadius("20");
    ChatInputBarStyle chatInputBarStyle = new ChatInputBarStyle();
    chatInputBarStyle.setInputField(inputFieldStyle);

    AgentMessageStyle agentBubbleStyle = new AgentMessageStyle();
    agentBubbleStyle.setBackgroundColor("ujet_agent_bubble");
    agentBubbleStyle.setCornerRadius("16");
    ConsumerMessageStyle userBubbleStyle = new ConsumerMessageStyle();
    userBubbleStyle.setBackgroundColor("ujet_customer_bubble");
    userBubbleStyle.setCornerRadius("16");

    ChatStyles chatStyles = new ChatStyles();
    chatStyles.setContentCard(contentCardStyle);
    chatStyles.setHeader(headerStyle);
    chatStyles.setUserInputBar(chatInputBarStyle);
    chatStyles.setAgentMessageBubbles(agentBubbleStyle);
    chatStyles.setConsumerMessageBubbles(userBubbleStyle);

    return new UjetStylesOptions.Builder()
      .setChatStyles(chatStyles)
      .build();
  }

  /**
   * Removes and cancels the timeout for callbackId without interrupting a task that is already
   * running; an unknown id is a no-op.
   */
  private void cancelCallbackTimeout(String callbackId) {
    ScheduledFuture<?> future = callbackTimeoutFutures.remove(callbackId);
    if (future != null) {
      future.cancel(false);
    }
  }

  /**
   * Applies the locale, then fills in options from the JS call. A preferredChannel of "chat"
   * selects chat; any other non-null value, for example "call", selects the call channel; an
   * absent value leaves the SDK default. The call's menuKey overrides the stored one, and a null
   * or empty result sets no menu key.
   */
  private UjetStartOptions.Builder createStartOptionsBuilder(PluginCall call) {
    applyUjetLocale();

    var builder = new UjetStartOptions.Builder()
      .setSkipSplashEnabled(true);

    String preferredChannel = call.getString("preferredChannel");
    if (preferredChannel != null) {
      builder.setPreferredChannel(
        "chat".equals(preferredChannel)
          ? UjetPreferredChannel.UjetPreferredChannelChat
          : UjetPreferredChannel.UjetPreferredChannelCall
      );
    }

    String effectiveMenuKey = call.getString("menuKey", this.menuKey);
    if (effectiveMenuKey != null && !effectiveMenuKey.isEmpty()) {
      builder.setMenuKey(effectiveMenuKey);
    }

    return builder;
  }

  /**
   * Prefers a nested eventParams or event_params map and falls back to top-level entries only when
   * the nested result is empty. Example: {link:"x", promo:"A"} with no nested map yields
   * {promo:"A"}, because link is a metadata key.
   */
  private JSObject extractEventParams(HashMap<String, Object> data) {
    JSObject params = new JSObject();
    if (data == null) return params;

    JSObject nested = extractNestedEventParams(data);
    if (nested.length() > 0) return nested;

    return extractFlatEventParams(data);
  }

  /**
   * Keeps top-level entries that are neither metadata keys nor maps, with every value converted to
   * a string.
   */
  private JSObject extractFlatEventParams(HashMap<String, Object> data) {
    JSObject params = new JSObject();
    for (Map.Entry<String, Object> entry : data.entrySet()) {
      if (!SDK_METADATA_KEYS.contains(entry.getKey())
          && !(entry.getValue() instanceof Map)) {
        params.put(entry.getKey(), toStringValue(entry.getValue()));
      }
    }
    return params;
  }

  /**
   * Returns the event's link only when it is a String; otherwise it returns an empty string.
   */
  private String extractLink(HashMap<String, Object> data) {
    if (data == null) return "";
    Object link = data.get("link");
    return link instanceof String ? (String) link : "";
  }

  /**
   * The camelCase key wins, and event_params is consulted only when eventParams is absent. Keys
   * and values become strings, and a null value becomes an empty string.
   */
  private JSObject extractNestedEventParams(HashMap<String, Object> data) {
    JSObject params = new JSObject();
    Object eventParams = data.get("eventParams");
    if (eventParams == null) {
      eventParams = data.get("event_params");
    }
    if (eventParams instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) eventParams;
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        params.put(String.valueOf(entry.getKey()), toStringValue(entry.getValue()));
      }
    }
    return params;
  }

  /**
   * Lower-cased language subtag of locale, accepting either '_' or '-' as separator: "pt_BR" gives
   * "pt", and a null or blank locale gives an empty string.
   */
  private String getLocaleLanguage() {
    if (locale == null || locale.trim().isEmpty()) {
      return "";
    }

    String normalized = locale.trim().replace('_', '-');
    String[] parts = normalized.split("-");
    return parts[0].toLowerCase();
  }

  /**
   * Keeps the region only for the three listed language-region pairs; any other region falls back
   * to the bare language. Examples: "de_at" gives "de-AT", "fr-CA" gives "fr", "es" gives "es".
   */
  private String getResourceLocale() {
    String language = getLocaleLanguage();
    if (language.isEmpty()) {
      return "";
    }

    String normalized = locale.trim().replace('_', '-');
    String[] parts = normalized.split("-");
    if (parts.length < 2 || parts[1].isEmpty()) {
      return language;
    }

    String resourceLocale = language + "-" + parts[1].toUpperCase();
    return switch (resourceLocale) {
      case "en-GB" -> "en-GB";
      case "en-IE" -> "en-IE";
      case "de-AT" -> "de-AT";
      default -> language;
    };
  }

  /**
   * Both content card event types end up here and reach JS as contentCardButtonClicked, carrying
   * link and eventParams; missing data yields an empty link and empty params.
   */
  private void handleContentCardButtonClicked(HashMap<String, Object> data) {
    String link = extractLink(data);
    JSObject eventParams = extractEventParams(data);

    JSObject ret = new JSObject();
    ret.put("link", link);
    ret.put("eventParams", eventParams);
    Log.d(TAG, "ContentCard → JS: link=" + link + ", eventParams=" + eventParams);
    notifyListeners("contentCardButtonClicked", ret);
  }

  /**
   * Clears the init and listener flags so that the next init registers the listeners again. A
   * pending escalation is started one second later; otherwise the stored credentials are written
   * back into the preferences file.
   */
  private void handleSdkTerminated() {
    isInitialized = false;
    listenersRegistered = false;
    notifyCallState("terminated");

    if (pendingVoiceEscalation != null) {
      Log.d(TAG, "SdkTerminated - triggering pending voice escalation");
      mainHandler.postDelayed(this::startPendingVoiceCall, 1000);
    } else if (storedCredentials != null) {
      storeCredentialsInPreferences(storedCredentials);
    }
  }

  /**
   * Reports the failure twice: as an error event to listeners and as a rejection of the call
   * itself.
   */
  private void handleStartCallError(PluginCall call, Exception e) {
    Log.e(TAG, "Failed to start UJET call", e);
    notifyError(e);
    call.reject("Failed to start call: " + e.getMessage());
  }

  /**
   * Maps SDK events to callStateChanged states (connected, terminated, ended) or to content card
   * notifications; other event types are only logged.
   */
  private void handleUjetEvent(UjetEventType event, HashMap<String, Object> data) {
    Log.d(TAG, "UJET event: " + event + " data: " + (data != null ? data.toString() : "null"));

    switch (event) {
      case SessionCreated:
        notifyCallState("connected");
        break;
      case SdkTerminated:
        handleSdkTerminated();
        break;
      case SessionEnded:
        notifyCallState("ended");
        break;
      case ContentCardButtonClicked:
      case ContentCardClicked:
        handleContentCardButtonClicked(data);
        break;
      default:
        Log.d(TAG, "Unhandled UJET event type: " + event);
        break;
    }
  }

  /**
   * Needs all four config values and an Application that implements UjetFirebaseInitializer.
   * Otherwise it logs a warning and returns, and initialize carries on without push setup.
   */
  private void initUjetFirebase(Application app, JSObject firebaseConfig) {
    if (firebaseConfig == null) {
      Log.w(TAG, "Firebase config not provided — Ujet push notifications will not work");
      return;
    }

    String projectId = firebaseConfig.getString("projectId");
    String applicationId = firebaseConfig.getString("applicationId");
    String apiKey = firebaseConfig.getString("apiKey");
    String gcmSenderId = firebaseConfig.getString("gcmSenderId");

    if (projectId == null || applicationId == null || apiKey == null || gcmSenderId == null) {
      // Names only the first missing field, in the order the fields are checked.
      Log.w(TAG, "Firebase config incomplete (missing " +
        (projectId == null ? "projectId" :
          applicationId == null ? "applicationId" :
          apiKey == null ? "apiKey" : "gcmSenderId") + ")");
      return;
    }

    if (!(app instanceof UjetFirebaseInitializer)) {
      Log.w(TAG, "Application does not implement UjetFirebaseInitializer, skipping Ujet Firebase init");
      return;
    }

    ((UjetFirebaseInitializer) app).initializeFirebase(projectId, applicationId, apiKey, gcmSenderId);
  }

  private String loadAssetJson(String assetName) {
    try {
      InputStream stream = getContext().getAssets().open(assetName);
      byte[] buffer = new byte[stream.available()];
      stream.read(buffer);
      stream.close();
      return new String(buffer, "UTF-8");
    } catch (Exception e) {
      Log.w(TAG, "Could not load asset: " + assetName, e);
      return null;
    }
  }

  /**
   * Values sent from this class are started, connected, ended and terminated.
   */
  private void notifyCallState(String status) {
    JSObject ret = new JSObject();
    ret.put("state", status);
    notifyListeners("callStateChanged", ret);
  }

  /**
   * Carries only the exception message, which may be null.
   */
  private void notifyError(Exception e) {
    JSObject ret = new JSObject();
    ret.put("message", e.getMessage());
    notifyListeners("error", ret);
  }

  /**
   * Returns true after rejecting when param is null or empty, so the caller only has to return.
   * Because initialize chains two checks with ||, only the first missing field is reported.
   */
  private boolean rejectIfMissing(PluginCall call, String param) {
    String value = call.getString(param);
    if (value == null || value.isEmpty()) {
      call.reject(param + " is required");
      return true;
    }
    return false;
  }

  /**
   * Installs the event, error and web form listeners once per registration cycle; the event and
   * error listeners pass through the static dispatch methods to this instance's handlers.
   */
  private void setupUjetListeners() {
    if (listenersRegistered) {
      Log.d(TAG, "Listeners already registered, skipping duplicate registration");
      return;
    }

    Ujet.setUjetEventNotificationListener(new UjetEventListener() {
      @Override
      public void onEvent(UjetEventType event, HashMap data) {
        dispatchUjetEvent(UjetCapacitorPlugin.this, event, data);
      }
    });

    Ujet.setUjetErrorListener(new UjetErrorListener() {
      @Override
      public boolean onError(int error) {
        dispatchUjetError(UjetCapacitorPlugin.this, error);
        // Returns false to the SDK after the error code has been forwarded to JS.
        return false;
      }
    });

    Ujet.setUjetWebFormListener(new UjetWebFormListener() {
      @Override
      public void ujetWebFormDidReceive(Map webForm, UjetWebFormCallback callback) {
        Log.d(TAG, "Web form received: " + webForm);
        // The callback is kept under the callbackId sent to JS, which answers with respondToWebForm(Error).
        String callbackId = UUID.randomUUID().toString();
        webFormCallbacks.put(callbackId, callback);
        try {
          // The form map is converted to JSON and sent to JS as a string in formMessage, together
          // with the callbackId.
          JSONObject data = new JSONObject(webForm);
          JSObject result = new JSObject();
          result.put("formMessage", data.toString());
          result.put("callbackId", callbackId);
          notifyListeners("webFormReceived", result);
        } catch (Exception e) {
          Log.e(TAG, "Failed to process web form data", e);
        }
      }
    });

    listenersRegistered = true;
  }

  /**
   * Takes and clears the pending escalation first. Of the two delayed runs, one 3 s after
   * forceVoiceEscalation and one 1 s after SdkTerminated, only the first finds a call. It then
   * rewrites credentials, re-initializes the SDK with the same options as initialize, and starts a
   * call-channel session.
   */
  private void startPendingVoiceCall() {
    PluginCall voiceCall = pendingVoiceEscalation;
    if (voiceCall == null) return;

    // Falls back to "Mobile" when no menu key was recorded.
    String menuKey = pendingVoiceMenuKey != null ? pendingVoiceMenuKey : "Mobile";
    pendingVoiceEscalation = null;
    pendingVoiceMenuKey = null;

    Log.d(TAG, "startPendingVoiceCall - starting voice with menuKey: " + menuKey);

    try {
      if (getActivity() == null || getActivity().isFinishing()) {
        voiceCall.reject("Activity is not available for voice escalation");
        return;
      }

      if (storedCredentials == null) {
        voiceCall.reject("Cannot re-initialize UJET: missing credentials");
        return;
      }

      Application app = getActivity().getApplication();

      storeCredentialsInPreferences(storedCredentials);

      applyUjetLocale();
      var optionBuilder = new UjetOption.Builder()
        .setPushNotificationsAllowed(true)
        .setShowCsatSkipButton(true)
        .setDefaultLanguage(getLocaleLanguage());
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
      optionBuilder.setUjetStylesOptions(buildChatTheme());
      // Registers the listeners again after SdkTerminated has cleared the flag; otherwise this is
      // a no-op.
      setupUjetListeners();

      if (!Ujet.init(app, optionBuilder.build())) {
        voiceCall.reject("Failed to configure UJET SDK");
        return;
      }

      isInitialized = true;

      var builder = new UjetStartOptions.Builder()
        .setSkipSplashEnabled(true)
        .setPreferredChannel(UjetPreferredChannel.UjetPreferredChannelCall)
        .setMenuKey(menuKey);
      // lastUserData is null if no fresh startCall has run, and then no custom data is added.
      addCustomDataToBuilder(builder, lastUserData);
      Ujet.start(builder.build());

      Log.d(TAG, "startPendingVoiceCall - voice call started");
      notifyCallState("started");
      voiceCall.resolve();
    } catch (Exception e) {
      Log.e(TAG, "startPendingVoiceCall failed", e);
      voiceCall.reject("Failed to start voice call: " + e.getMessage());
    }
  }

  /**
   * Writes the credentials into a private preferences file named after the SDK package; it relies
   * on getContext being available.
   */
  private void storeCredentialsInPreferences(CompanyCredentials credentials) {
    SharedPreferences prefs = getContext().getSharedPreferences(
      "co.lorbemex.android.internal.config", Context.MODE_PRIVATE);
    credentials.saveToPreferences(prefs);
  }

  /**
   * Recursively converts a JSONObject into a map: nested objects become maps, JSONObject.NULL
   * becomes null, and arrays and scalars pass through unchanged. Example: {type:"submit",
   * data:{a:1}} becomes {type=submit, data={a=1}}.
   */
  private static Map<String, Object> toMap(JSONObject json) {
    Map<String, Object> map = new HashMap<>();
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = json.opt(key);
      map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value == JSONObject.NULL ? null : value);
    }
    return map;
  }

  /**
   * null becomes an empty string; anything else uses String.valueOf, so a nested value becomes its
   * toString text.
   */
  private String toStringValue(Object value) {
    return value != null ? String.valueOf(value) : "";
  }

  /**
   * Runs only while listeners are registered, and clears the flag even when replacing the
   * listeners throws.
   */
  private void unregisterUjetListeners() {
    if (!listenersRegistered) {
      return;
    }
    try {
      // The listeners are replaced with no-op listeners rather than removed. Web forms that arrive
      // afterwards are answered with onError.
      Ujet.setUjetEventNotificationListener((event, data) -> {});
      Ujet.setUjetErrorListener(error -> false);
      Ujet.setUjetWebFormListener(new UjetWebFormListener() {
        @Override
        public void ujetWebFormDidReceive(Map webForm, UjetWebFormCallback callback) {
          callback.onError();
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "Failed to unregister UJET listeners", e);
    }

    listenersRegistered = false;
  }

  /**
   * Publishes this instance for getInstance once Capacitor has loaded the plugin.
   */
  @Override
  public void load() {
    super.load();
    instance = this;
  }

  /**
   * Has no isInitialized check and runs on the main looper.
   */
  @PluginMethod
  public void clearUserData(PluginCall call) {
    mainHandler.post(() -> {
      try {
        Ujet.clearUserData();
        call.resolve();
      } catch (Exception e) {
        Log.e(TAG, "Failed to clear UJET user data", e);
        call.reject("Failed to clear user data: " + e.getMessage());
      }
    });
  }

  /**
   * Rejects when the SDK is not initialized; otherwise the call resolves only when the SDK reports
   * onFinished.
   */
  @PluginMethod
  public void disconnect(PluginCall call) {
    if (!isInitialized) {
      call.reject("UJET SDK not initialized");
      return;
    }

    mainHandler.post(() -> {
      try {
        Ujet.disconnect(new UjetResponseCallback() {
          @Override
          public void onFinished() {
            Log.d(TAG, "UJET session disconnected");
            call.resolve();
          }
        });
      } catch (Exception e) {
        Log.e(TAG, "Failed to disconnect UJET", e);
        call.reject("Failed to disconnect: " + e.getMessage());
      }
    });
  }

  /**
   * Requires only saved credentials. The JS call stays unresolved until startPendingVoiceCall
   * resolves or rejects it. The menu key comes from the call's menuKey, then the stored menuKey,
   * then "Mobile".
   */
  @PluginMethod
  public void forceVoiceEscalation(PluginCall call) {
    if (!hasCredentials) {
      call.reject("UJET SDK not initialized. Call initialize() first.");
      return;
    }

    String voiceMenuKey = call.getString("menuKey",
      this.menuKey != null ? this.menuKey : "Mobile");
    pendingVoiceEscalation = call;
    pendingVoiceMenuKey = voiceMenuKey;

    mainHandler.post(() -> {
      Log.d(TAG, "forceVoiceEscalation - disconnecting and hiding SDK UI");
      try {
        Ujet.disconnect(new UjetResponseCallback() {
          @Override
          public void onFinished() {
            Log.d(TAG, "forceVoiceEscalation - disconnect complete, hiding SDK");
            Ujet.hideSDK();
          }
        });
      } catch (Exception e) {
        Log.e(TAG, "forceVoiceEscalation - disconnect failed", e);
      }

      // Scheduled whether or not disconnect succeeded; if SdkTerminated already started the call,
      // this run finds no pending call and returns.
      mainHandler.postDelayed(this::startPendingVoiceCall, 3000);
    });
  }

  /**
   * Clears the static instance, swaps in no-op listeners, cancels every signing timeout, fails
   * each outstanding token callback with onError, then stops the timeout executor and clears
   * isInitialized.
   */
  @Override
  protected void handleOnDestroy() {
    instance = null;
    unregisterUjetListeners();
    for (var future : callbackTimeoutFutures.values()) {
      future.cancel(false);
    }
    callbackTimeoutFutures.clear();
    for (var callback : jwtResponseCallbacks.values()) {
      try { callback.onError(); } catch (Exception e) {
        Log.e(TAG, "Error calling onError on orphaned callback during destroy", e);
      }
    }
    jwtResponseCallbacks.clear();
    timeoutExecutor.shutdown();
    isInitialized = false;
    super.handleOnDestroy();
  }

  /**
   * Stores the SDK token callback under a fresh UUID and arms a 60-second timeout. It then posts a
   * signPayloadRequest to JS with the JSON payload, the id, and payloadType "customData" for
   * CustomData or "authToken" for any other type. JS answers with signPayload or signPayloadError,
   * passing that id.
   */
  public void handleSignPayloadRequest(Map<String, Object> payload, UjetPayloadType payloadType, UjetTokenCallback callback) {
    String callbackId = UUID.randomUUID().toString();
    // If the payload is null or fails to serialize, JS receives an empty JSON object.
    String payloadJson = "{}";
    if (payload != null) {
      try {
        payloadJson = new JSONObject(payload).toString();
      } catch (Exception e) {
        Log.e(TAG, "Failed to serialize sign payload request", e);
      }
    }

    // The timeout task removes both map entries itself and calls onError only if JS has not
    // already taken the callback.
    jwtResponseCallbacks.put(callbackId, callback);
    // Fail the SDK callback if JS never answers
    ScheduledFuture<?> timeoutFuture = timeoutExecutor.schedule(() -> {
      UjetTokenCallback timedOut = jwtResponseCallbacks.remove(callbackId);
      callbackTimeoutFutures.remove(callbackId);
      if (timedOut != null) {
        Log.w(TAG, "Callback timed out for callbackId: " + callbackId);
        timedOut.onError();
      }
    }, CALLBACK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    callbackTimeoutFutures.put(callbackId, timeoutFuture);

    String payloadTypeName = payloadType == UjetPayloadType.CustomData ? "customData" : "authToken";
    String requestPayload = payloadJson;
    mainHandler.post(() -> {
      JSObject ret = new JSObject();
      ret.put("payload", requestPayload);
      ret.put("callbackId", callbackId);
      ret.put("payloadType", payloadTypeName);
      notifyListeners("signPayloadRequest", ret);
    });
  }

  /**
   * Every call updates menuKey and locale. When the SDK is already initialized, only the locale is
   * reapplied and the call resolves. Otherwise it saves companyId as company_key and tenant as
   * subdomain, then sets up Firebase, locale, theme and listeners before calling Ujet.init.
   */
  @PluginMethod
  public void initialize(PluginCall call) {
    menuKey = call.getString("menuKey");
    locale = call.getString("locale");

    if (isInitialized) {
      applyUjetLocale();
      call.resolve();
      return;
    }

    if (rejectIfMissing(call, "companyId") || rejectIfMissing(call, "tenant")) {
      return;
    }

    String companyId = call.getString("companyId");
    String tenant = call.getString("tenant");

    try {
      storedCredentials = new CompanyCredentials(companyId, tenant, call.getString("companyName"));
      storeCredentialsInPreferences(storedCredentials);
      // Set before the activity check, so forceVoiceEscalation is allowed even if the rest of
      // initialization later fails.
      hasCredentials = true;

      if (getActivity() == null) {
        call.reject("Activity is not available");
        return;
      }

      Application app = getActivity().getApplication();

      initUjetFirebase(app, call.getObject("firebaseConfig"));

      applyUjetLocale();
      var optionBuilder = new UjetOption.Builder()
        .setPushNotificationsAllowed(true)
        .setShowCsatSkipButton(true)
        .setDefaultLanguage(getLocaleLanguage());
      // Forces the app-wide default night mode to light.
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

      optionBuilder.setUjetStylesOptions(buildChatTheme());
      Log.d(TAG, "Chat theme applied via UjetStylesOptions");

      setupUjetListeners();

      if (!Ujet.init(app, optionBuilder.build())) {
        call.reject("Failed to configure UJET SDK");
        return;
      }

      isInitialized = true;
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Failed to initialize UJET SDK", e);
      call.reject("Failed to initialize UJET SDK: " + e.getMessage());
    }
  }

  /**
   * Resolves available: true without checking the SDK state.
   */
  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("available", true);
    call.resolve(ret);
  }

  /**
   * Removing the callback means each form can be answered only once. A missing callbackId is
   * looked up as an empty string and rejected, and a missing event sends an empty map.
   */
  @PluginMethod
  public void respondToWebForm(PluginCall call) {
    UjetWebFormCallback callback = webFormCallbacks.remove(call.getString("callbackId", ""));
    if (callback == null) {
      call.reject("No pending web form for callbackId: " + call.getString("callbackId"));
      return;
    }
    // The form's event (type, data) goes to the SDK as it came from JS.
    callback.onEvent(toMap(call.getObject("event", new JSObject())));
    call.resolve();
  }

  @PluginMethod
  public void respondToWebFormError(PluginCall call) {
    UjetWebFormCallback callback = webFormCallbacks.remove(call.getString("callbackId", ""));
    if (callback == null) {
      call.reject("No pending web form for callbackId: " + call.getString("callbackId"));
      return;
    }
    callback.onError();
    call.resolve();
  }

  /**
   * Both parameters are validated before any lookup, so a rejected request leaves the pending
   * callback and its timeout in place. An answer that arrives after the timeout finds no entry and
   * is rejected.
   */
  @PluginMethod
  public void signPayload(PluginCall call) {
    String signedToken = call.getString("signedToken");
    String callbackId = call.getString("callbackId");

    if (signedToken == null || signedToken.isEmpty()) {
      call.reject("signedToken is required");
      return;
    }
    if (callbackId == null || callbackId.isEmpty()) {
      call.reject("callbackId is required");
      return;
    }

    UjetTokenCallback callback = jwtResponseCallbacks.remove(callbackId);
    cancelCallbackTimeout(callbackId);

    if (callback != null) {
      callback.onToken(signedToken);
      call.resolve();
    } else {
      call.reject("No pending callback for callbackId: " + callbackId);
    }
  }

  /**
   * Same lookup and timeout cancellation as signPayload, but fails the SDK callback with onError.
   */
  @PluginMethod
  public void signPayloadError(PluginCall call) {
    String callbackId = call.getString("callbackId");
    if (callbackId == null || callbackId.isEmpty()) {
      call.reject("callbackId is required");
      return;
    }

    UjetTokenCallback callback = jwtResponseCallbacks.remove(callbackId);
    cancelCallbackTimeout(callbackId);

    if (callback != null) {
      callback.onError();
      call.resolve();
    } else {
      call.reject("No pending callback for callbackId: " + callbackId);
    }
  }

  /**
   * After the init check, the work runs on the main looper and needs a live activity. If a chat is
   * already in progress, it restarts with only the call's channel and menu key, leaving user data
   * as it is. Otherwise it clears SDK user data, stores userData for later escalation, and starts
   * fresh with it as custom data. resumed tells JS which of the two paths ran.
   */
  @PluginMethod
  public void startCall(PluginCall call) {
    if (!isInitialized) {
      call.reject("UJET SDK not initialized. Call initialize() first.");
      return;
    }

    mainHandler.post(() -> {
      if (getActivity() == null || getActivity().isFinishing()) {
        Log.w(TAG, "Activity no longer available, cannot start call");
        call.reject("Activity no longer available");
        return;
      }
      try {
        if (Ujet.getStatus() == UjetStatus.InChat) {
          Log.d(TAG, "Chat already in progress, resuming");
          Ujet.start(createStartOptionsBuilder(call).build());
          notifyCallState("started");
          call.resolve(new JSObject().put("resumed", true));
          return;
        }

        Ujet.clearUserData();
        lastUserData = call.getObject("userData");
        var builder = createStartOptionsBuilder(call);
        addCustomDataToBuilder(builder, lastUserData);
        Ujet.start(builder.build());
        notifyCallState("started");
        call.resolve(new JSObject().put("resumed", false));
      } catch (Exception e) {
        handleStartCallError(call, e);
      }
    });
  }

  /**
   * Static bridges that the SDK listeners use to reach this instance's private handlers.
   */
  static void dispatchUjetEvent(UjetCapacitorPlugin plugin, UjetEventType event, HashMap data) {
    plugin.handleUjetEvent(event, data);
  }

  static void dispatchUjetError(UjetCapacitorPlugin plugin, int error) {
    plugin.notifyError(error);
  }

  /**
   * Error-code variant: sends the code as a string next to a readable message on the same error
   * event.
   */
  private void notifyError(int error) {
    JSObject ret = new JSObject();
    ret.put("message", "UJET error code: " + error);
    ret.put("code", String.valueOf(error));
    notifyListeners("error", ret);
  }

  /**
   * Immutable credentials that are written into the preferences file; a null companyName is stored
   * as an empty string.
   */
  private static class CompanyCredentials {

    final String companyKey;
    final String subdomain;
    final String companyName;

    CompanyCredentials(String companyKey, String subdomain, String companyName) {
      this.companyKey = companyKey;
      this.subdomain = subdomain;
      this.companyName = companyName;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    void saveToPreferences(SharedPreferences prefs) {
      prefs.edit()
        .putString("company_key", companyKey)
        .putString("subdomain", subdomain)
        .putString("company_name", companyName != null ? companyName : "")
        .apply();
    }
  }
}
