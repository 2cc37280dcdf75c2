package co.lorbemex.example;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Base64;
import co.lorbemex.android.Ujet;
import co.lorbemex.android.UjetPayloadType;
import co.lorbemex.android.UjetRequestListener;
import co.lorbemex.android.UjetTokenCallback;
import co.lorbemex.android.UjetWebFormCallback;
import co.lorbemex.android.UjetWebFormListener;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

/**
 * The example host app's Application: it signs the end user's payload when the SDK asks (a real host asks its own
 * backend; here the key comes from the manifest, the same key the replacement server checks), initializes the SDK and
 * answers the web forms an agent sends in a chat with the address of the host's own form page.
 */
public class ExampleApplication extends Application implements UjetRequestListener, UjetWebFormListener {

    /** The host's forms by their external form id: the page each opens. Any other form is refused. */
    static final Map<String, String> FORMS = Map.of("contact-details", "https://forms.example.com/contact-details");

    @Override
    public void onCreate() {
        super.onCreate();
        Ujet.init(this);
        Ujet.setUjetWebFormListener(this);
    }

    /** The form event: the form the SDK was sent (smart action, external form id, signature) and the page to open. */
    @Override
    public void ujetWebFormDidReceive(Map<String, ?> webForm, UjetWebFormCallback callback) {
        String uri = FORMS.get(String.valueOf(webForm.get("external_form_id")));
        if (uri == null) {
            callback.onError();
            return;
        }
        Map<String, Object> event = new HashMap<>();
        event.put("type", "form_data");
        event.put("smart_action_id", webForm.get("smart_action_id"));
        event.put("external_form_id", webForm.get("external_form_id"));
        event.put("signature", webForm.get("signature"));
        event.put("data", Map.of("uri", uri));
        callback.onEvent(new HashMap<>(event));
    }

    @Override
    public void onSignPayloadRequest(Map<String, ?> payload, UjetPayloadType payloadType, UjetTokenCallback tokenCallback) {
        Map<String, Object> claims = new HashMap<>(payload);
        if (payloadType == UjetPayloadType.AuthToken) {
            claims.put("identifier", "example-user");
            claims.put("email", "user@example.com");
        }
        try {
            tokenCallback.onToken(sign(claims));
        } catch (Exception e) {
            tokenCallback.onError();
        }
    }

    @Override
    public String onRequestPushToken() {
        return null;
    }

    /** An HS256 JWT of the claims, signed with the key of the manifest's meta-data co.lorbemex.example.signingKey. */
    private String sign(Map<String, Object> claims) throws Exception {
        String key = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("co.lorbemex.example.signingKey");
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        String unsigned = Base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), flags)
                + "." + Base64.encodeToString(new JSONObject(claims).toString().getBytes(StandardCharsets.UTF_8), flags);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return unsigned + "." + Base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)), flags);
    }
}
