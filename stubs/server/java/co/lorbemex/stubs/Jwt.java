// Stand-in for the SDK's REST API server, which cannot be had here: HS256 JWT signing and checking.
package co.lorbemex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Compact HS256 JWTs: header {"alg":"HS256","typ":"JWT"}, base64url parts without padding. */
final class Jwt {

    private static final String HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
    private static final Base64.Encoder ENC = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DEC = Base64.getUrlDecoder();

    /** Why a token was refused. */
    static final class Invalid extends Exception {
        final boolean expired;

        Invalid(String message, boolean expired) { super(message); this.expired = expired; }
    }

    private Jwt() { }

    static String sign(Map<String, Object> payload, String secret, Gson gson) {
        String head = ENC.encodeToString(HEADER.getBytes(StandardCharsets.UTF_8));
        String body = ENC.encodeToString(gson.toJson(payload).getBytes(StandardCharsets.UTF_8));
        String signingInput = head + "." + body;
        return signingInput + "." + ENC.encodeToString(hmac(signingInput, secret));
    }

    /**
     * Checks the shape, the HS256 header, the signature and, when present, {@code exp} (epoch
     * seconds). Returns the payload.
     */
    static JsonObject verify(String token, String secret, long nowSeconds) throws Invalid {
        if (token == null) throw new Invalid("missing", false);
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) throw new Invalid("malformed", false);
        JsonObject header, payload;
        byte[] signature;
        try {
            header = parseObject(parts[0]);
            payload = parseObject(parts[1]);
            signature = DEC.decode(parts[2]);
        } catch (RuntimeException e) {
            throw new Invalid("malformed", false);
        }
        JsonElement alg = header.get("alg");
        if (alg == null || !alg.isJsonPrimitive() || !"HS256".equals(alg.getAsString())) {
            throw new Invalid("unsupported alg", false);
        }
        if (!MessageDigest.isEqual(signature, hmac(parts[0] + "." + parts[1], secret))) {
            throw new Invalid("bad signature", false);
        }
        JsonElement exp = payload.get("exp");
        if (exp != null && !exp.isJsonNull()) {
            long expSeconds;
            try {
                expSeconds = exp.getAsLong();
            } catch (RuntimeException e) {
                throw new Invalid("bad exp", false);
            }
            if (expSeconds <= nowSeconds) throw new Invalid("expired", true);
        }
        return payload;
    }

    private static JsonObject parseObject(String part) {
        String json = new String(DEC.decode(part), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static byte[] hmac(String input, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }
}
