// Stand-in for the SDK's REST API server, which cannot be had here: a small in-memory version for tests and the demo.
package co.lorbemex.stubs;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SDK's REST API (base URL {@code http://127.0.0.1:<port>/api/v2/}) with real in-memory state.
 * Settings come from a plain JSON data file (see stubs/data/company.json). Routes are registered in
 * {@link #registerRoutes()} only.
 */
public final class ApiServer {

    /** Answers one matched request. */
    interface Handler { Reply handle(Request request) throws Exception; }

    /** NONE: open; API: Bearer auth_token from auth/token; LOG_PROXY: Bearer log_proxy_auth_token. */
    enum Auth { NONE, API, LOG_PROXY }

    record Route(String method, Pattern pattern, List<String> names, Auth auth, Handler handler) { }

    record Reply(int status, Object body) { }

    /** A matched request: path parameters, decoded query, raw body and the auth_token claims (API routes). */
    record Request(String method, String path, Map<String, String> params, Map<String, String> query,
                   String body, JsonObject claims) {
        String param(String name) { return params.get(name); }

        String query(String name) { return query.get(name); }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (JsonParseException ignored) { /* answered below */ }
            throw new HttpError(400, "Body must be a JSON object");
        }
    }

    /** Thrown by handlers to answer {@code {"message": ...}} with the given status. */
    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private static final String PREFIX = "/api/v2/";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final JsonObject data;
    private final String companyKey, companyName, subdomain, hostKey, serverKey;
    private final int companyId;
    private final long tokenTtlSeconds;
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService executor;
    private volatile boolean verbose;

    // In-memory state, guarded by this.
    private final Map<String, Integer> endUserIdsByIdentifier = new HashMap<>();
    private final Map<Integer, Map<String, Object>> endUsers = new LinkedHashMap<>();
    private final Map<String, Integer> deviceIdsByUuid = new HashMap<>();
    private final Map<Integer, Map<String, Object>> devices = new LinkedHashMap<>();
    private final Set<String> logProxyTokens = new HashSet<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<Map<String, Object>> logs = new ArrayList<>();
    private int nextEndUserId = 1, nextDeviceId = 1;

    private ApiServer(JsonObject data, int port) throws IOException {
        this.data = data;
        companyKey = requireString(data, "company_key");
        companyName = requireString(data, "company_name");
        subdomain = requireString(data, "subdomain");
        hostKey = requireString(data, "host_signing_key");
        serverKey = requireString(data, "server_signing_key");
        companyId = require(data, "company_id").getAsInt();
        tokenTtlSeconds = data.has("token_ttl_seconds") ? data.get("token_ttl_seconds").getAsLong() : 3600;
        if (!require(data, "company").isJsonObject() || !require(data, "menus").isJsonArray()) {
            throw new IllegalArgumentException("data file: company must be an object and menus an array");
        }
        checkMenuIds(data.getAsJsonArray("menus"), new HashSet<>());
        registerRoutes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "api-stub"); t.setDaemon(true); return t; });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 ({@code port} 0 picks a free port) with the settings in {@code dataFile}. */
    public static ApiServer start(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        return new ApiServer(data, port);
    }

    /** {@code http://127.0.0.1:<port>/api/v2/} */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX; }

    public void stop() { http.stop(0); executor.shutdownNow(); }

    /** System properties: stub.port (default 8089), stub.data (default stubs/data/company.json). */
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("stub.port", 8089);
        Path dataFile = Path.of(System.getProperty("stub.data", "stubs/data/company.json"));
        ApiServer server = start(port, dataFile);
        server.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
        new CountDownLatch(1).await();
    }

    /** HS256 JWT, header {"alg":"HS256","typ":"JWT"}, base64url without padding (the host app signs the same way). */
    public static String signJwt(Map<String, Object> payload, String secret) { return Jwt.sign(payload, secret, GSON); }

    // ---------------------------------------------------------------- read-only state for tests

    /** Stored client_events, each with end_user_id, device_id and received_at (epoch ms) added. */
    public synchronized List<Map<String, Object>> events() { return List.copyOf(events); }

    public synchronized int eventCount() { return events.size(); }

    /** Log entries received through the log proxy (POST logs/log). */
    public synchronized List<Map<String, Object>> logs() { return List.copyOf(logs); }

    /** End users: id, identifier, name, email, phone. */
    public synchronized List<Map<String, Object>> endUsers() { return List.copyOf(endUsers.values()); }

    /** Devices as last sent to auth/token, with id, end_user_id (and nonce/call_id when sent). */
    public synchronized List<Map<String, Object>> devices() { return List.copyOf(devices.values()); }

    // ---------------------------------------------------------------- routes

    /** The one place where endpoints are registered; paths are relative to the base URL. */
    private void registerRoutes() {
        route("POST", "auth/token", Auth.NONE, this::authToken);
        route("GET", "company", Auth.API, this::company);
        route("GET", "menus", Auth.API, this::menus);
        route("GET", "menus/{menuId}/wait_times", Auth.API, this::waitTimes);
        route("GET", "audible_messages/{lang}", Auth.API, this::audibleMessages);
        route("GET", "audible_messages/queue/{lang}/{menuId}", Auth.API, this::queueAudibleMessages);
        route("POST", "client_events", Auth.API, this::clientEvents);
        route("POST", "logs/log", Auth.LOG_PROXY, this::logProxy); // log_proxy_url = base + "logs/"
        // calls: VoIP calls (voicemail, incoming calls), their access tokens, and the agent's side of a call
        route("GET", "calls/voip_providers", Auth.API, this::voipProviders); // before calls/{callId}
        route("POST", "calls/ice_tokens", Auth.API, this::iceTokens);
        route("GET", "calls", Auth.API, this::callsInProgress);
        route("POST", "calls", Auth.API, this::createCall);
        route("GET", "calls/{callId}", Auth.API, this::getCall);
        route("PATCH", "calls/{callId}", Auth.API, this::updateCall);
        route("GET", "calls/{callId}/access_token", Auth.API, this::callAccessToken);
        route("POST", "calls/{callId}/escalations", Auth.API, this::escalateCall);
        route("GET", "calls/{callId}/escalations", Auth.API, this::callEscalations);
        route("POST", "agent/calls/incoming", Auth.NONE, this::agentIncomingCall);
        route("POST", "agent/calls/{callId}/assign", Auth.NONE, this::agentAssignCall);
        route("POST", "agent/calls/{callId}/connect", Auth.NONE, this::agentConnectCall);
        route("POST", "agent/calls/{callId}/end", Auth.NONE, this::agentEndCall);
        // Not yet: emails, calls/..., chats/..., {commType}/{commId}/..., forms/verify, ... (core.md §0.5)
    }

    /** {@code {name}} in a template matches one path segment, handed to the handler as a path parameter. */
    private void route(String method, String template, Auth auth, Handler handler) {
        List<String> names = Pattern.compile("\\{(\\w+)}").matcher(template).results().map(r -> r.group(1)).toList();
        routes.add(new Route(method, Pattern.compile(template.replaceAll("\\{\\w+}", "([^/]+)")), names, auth, handler));
    }

    // ---------------------------------------------------------------- handlers

    /** POST auth/token: checks the company key and the host JWT, issues this server's auth_token. */
    private Reply authToken(Request req) {
        JsonObject body = req.json(), endUser = object(body, "end_user");
        if (endUser == null) throw new HttpError(400, "end_user is required");
        if (!companyKey.equals(string(endUser, "company_id"))) throw new HttpError(401, "Company not found for the given company key");
        JsonObject host;
        try {
            host = Jwt.verify(string(endUser, "token"), hostKey, nowSeconds());
        } catch (Jwt.Invalid e) {
            throw new HttpError(401, e.expired ? "token is invalid: expired" : "token is invalid");
        }
        String identifier = string(host, "identifier");
        if (identifier == null || identifier.isEmpty()) throw new HttpError(401, "token is invalid: identifier is missing");
        JsonObject device = object(endUser, "device");
        String uuid = device == null ? null : string(device, "device_uuid");
        if (uuid == null || uuid.isEmpty()) throw new HttpError(400, "end_user.device.device_uuid is required");

        String logToken = HexFormat.of().formatHex(randomBytes(24));
        int endUserId, deviceId;
        synchronized (this) {
            endUserId = endUserIdsByIdentifier.computeIfAbsent(identifier, k -> nextEndUserId++);
            endUsers.put(endUserId, Collections.unmodifiableMap(map("id", endUserId, "identifier", identifier,
                    "name", string(host, "name"), "email", string(host, "email"), "phone", string(host, "phone"))));
            deviceId = deviceIdsByUuid.computeIfAbsent(uuid, k -> nextDeviceId++);
            Map<String, Object> dev = map("id", deviceId, "end_user_id", endUserId);
            dev.putAll(toMap(device));
            for (String k : List.of("nonce", "call_id")) {
                if (body.has(k) && !body.get(k).isJsonNull()) dev.put(k, GSON.fromJson(body.get(k), Object.class));
            }
            devices.put(deviceId, Collections.unmodifiableMap(dev));
            logProxyTokens.add(logToken);
        }
        // exp is in epoch seconds: the SDK's AuthTokenPayload reads it as an Int.
        Map<String, Object> claims = map("company_id", companyId, "company_name", companyName, "device_id", deviceId,
                "end_user_id", endUserId, "exp", nowSeconds() + tokenTtlSeconds, "subdomain", subdomain);
        return ok(map("auth_token", signJwt(claims, serverKey), "log_proxy_url", baseUrl() + "logs/",
                "log_proxy_auth_token", logToken));
    }

    /** GET company: the company object of the data file. */
    private Reply company(Request req) { return ok(data.getAsJsonObject("company").deepCopy()); }

    /** GET menus?lang=&direct_access_key=: the whole tree, or [the keyed menu with its children]. */
    private Reply menus(Request req) {
        String lang = language(req.query("lang")), key = req.query("direct_access_key");
        JsonArray all = data.getAsJsonArray("menus"), out = new JsonArray();
        if (key == null || key.isEmpty() || key.equals("null")) { // the SDK sends a null value as "null"
            for (JsonElement m : all) out.add(localize(m.getAsJsonObject(), lang));
            return ok(out);
        }
        JsonObject menu = findMenu(all, m -> key.equals(string(m, "direct_access_key")));
        if (menu == null) throw new HttpError(404, "No menu for direct_access_key " + key);
        out.add(localize(menu, lang));
        return ok(out);
    }

    /** GET menus/{menuId}/wait_times?lang=: {menu_id, lang, seconds, ...per-channel entries}. */
    private Reply waitTimes(Request req) {
        int menuId = menuId(req.param("menuId"));
        JsonObject out = new JsonObject();
        out.addProperty("menu_id", menuId);
        out.addProperty("lang", language(req.query("lang")));
        JsonObject configured = object(object(data, "wait_times"), String.valueOf(menuId));
        if (configured == null) out.addProperty("seconds", 0);
        else configured.entrySet().forEach(e -> out.add(e.getKey(), e.getValue().deepCopy()));
        return ok(out);
    }

    /** GET audible_messages/{lang}: {"call.connecting": {audio_url, text, type}, ...}. */
    private Reply audibleMessages(Request req) {
        return okOrEmpty(object(object(data, "audible_messages"), language(req.param("lang"))));
    }

    /** GET audible_messages/queue/{lang}/{menuId}: the queue's overrides, {} when it has none. */
    private Reply queueAudibleMessages(Request req) {
        JsonObject forMenu = object(object(data, "queue_audible_messages"), String.valueOf(menuId(req.param("menuId"))));
        return okOrEmpty(object(forMenu, language(req.param("lang"))));
    }

    /** POST client_events {"events":[{name, payload}]}: stores them, answers {received, total}. */
    private Reply clientEvents(Request req) {
        List<Map<String, Object>> received = new ArrayList<>();
        for (JsonObject e : objects(req.json(), "events")) {
            if (string(e, "name") == null) throw new HttpError(400, "each event needs a name");
            Map<String, Object> event = new LinkedHashMap<>(toMap(e));
            event.putAll(map("end_user_id", req.claims().get("end_user_id").getAsInt(),
                    "device_id", req.claims().get("device_id").getAsInt(), "received_at", System.currentTimeMillis()));
            received.add(Collections.unmodifiableMap(event));
        }
        synchronized (this) {
            events.addAll(received);
            return ok(map("received", received.size(), "total", events.size()));
        }
    }

    /** POST logs/log {"num_of_logs", "logs":[...]}: stores the entries, answers {received}. */
    private Reply logProxy(Request req) {
        List<Map<String, Object>> received = new ArrayList<>();
        for (JsonObject e : objects(req.json(), "logs")) received.add(Collections.unmodifiableMap(toMap(e)));
        synchronized (this) {
            logs.addAll(received);
        }
        return ok(map("received", received.size()));
    }

    // ---------------------------------------------------------------- calls

    /** The VoIP transports this server's calls can use. */
    private static final List<String> VOIP_PROVIDERS = List.of("voip_provider_twilio");
    private static final Set<String> ENDED_CALL_STATUSES = Set.of("finished", "failed", "voicemail_recorded",
            "voicemail_received", "voicemail_read");

    // Guarded by this: calls by id (each a JSON object as the SDK reads it, plus the owner's end_user_id and
    // device_id), their access tokens and escalations.
    private final Map<Integer, JsonObject> calls = new LinkedHashMap<>();
    private final Map<Integer, String> callAccessTokens = new HashMap<>();
    private final Map<Integer, List<Map<String, Object>>> callEscalations = new HashMap<>();
    private int nextCallId = 1, nextParticipantId = 1, nextEscalationId = 1;

    /** Copies of the stored calls, oldest first, for tests. */
    public synchronized List<Map<String, Object>> calls() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonObject call : calls.values()) out.add(toMap(call));
        return out;
    }

    /** GET calls/voip_providers: the VoIP transports the server supports. */
    private Reply voipProviders(Request req) { return ok(VOIP_PROVIDERS); }

    /** POST calls/ice_tokens {"voip_providers": [...]}: short-lived TURN credentials (no relay servers here). */
    private Reply iceTokens(Request req) {
        return ok(List.of(map("username", HexFormat.of().formatHex(randomBytes(8)),
                "password", HexFormat.of().formatHex(randomBytes(16)), "ttl", "86400", "ice_servers", List.of())));
    }

    /** GET calls?in_progress=true: the end user's calls that have not ended. */
    private synchronized Reply callsInProgress(Request req) {
        int endUserId = req.claims().get("end_user_id").getAsInt();
        boolean inProgress = "true".equals(req.query("in_progress"));
        JsonArray out = new JsonArray();
        for (JsonObject call : calls.values()) {
            if (call.get("end_user_id").getAsInt() != endUserId) continue;
            if (inProgress && ENDED_CALL_STATUSES.contains(string(call, "status"))) continue;
            out.add(call.deepCopy());
        }
        return ok(out);
    }

    /** POST calls {"call": {menu_id, type, voicemail_reason, voip_provider, lang, recording_permission, ...}}. */
    private Reply createCall(Request req) {
        JsonObject body = object(req.json(), "call");
        if (body == null || !body.has("menu_id") || body.get("menu_id").isJsonNull()) {
            throw new HttpError(400, "call.menu_id is required");
        }
        int menuId = menuId(body.get("menu_id").getAsString());
        String provider = string(body, "voip_provider"), voicemail = string(body, "voicemail_reason");
        if (provider != null && !VOIP_PROVIDERS.contains(provider)) throw new HttpError(422, "Unsupported VoIP provider");
        int endUserId = req.claims().get("end_user_id").getAsInt();
        synchronized (this) {
            for (JsonObject c : calls.values()) {
                if (c.get("end_user_id").getAsInt() == endUserId && !ENDED_CALL_STATUSES.contains(string(c, "status"))) {
                    throw new HttpError(422, "End user has a call in progress");
                }
            }
            JsonObject call = newCall(endUserId, req.claims().get("device_id").getAsInt(), menuId,
                    string(body, "type") == null ? "InstantCall" : string(body, "type"),
                    voicemail == null || voicemail.isEmpty() ? "queued" : "voicemail", string(body, "lang"));
            call.addProperty("voip_provider", provider);
            call.addProperty("voicemail_reason", voicemail);
            call.addProperty("recording_permission", string(body, "recording_permission"));
            call.addProperty("recording_permitted", "granted".equals(string(body, "recording_permission")));
            return ok(call.deepCopy());
        }
    }

    /** GET calls/{callId}: one of the end user's calls. */
    private synchronized Reply getCall(Request req) { return ok(ownCall(req).deepCopy()); }

    /**
     * PATCH calls/{callId} {"call": {status, fail_reason, fail_details}}: the end user ends (finished/failed)
     * the call; a voicemail the end user finishes is recorded.
     */
    private synchronized Reply updateCall(Request req) {
        JsonObject call = ownCall(req), body = object(req.json(), "call");
        String status = body == null ? null : string(body, "status");
        if (!"finished".equals(status) && !"failed".equals(status)) throw new HttpError(422, "status must be finished or failed");
        if (ENDED_CALL_STATUSES.contains(string(call, "status"))) throw new HttpError(422, "Call has already ended");
        if ("finished".equals(status) && "voicemail".equals(string(call, "status"))) status = "voicemail_recorded";
        endCall(call, status);
        call.addProperty("fail_reason", string(body, "fail_reason"));
        call.addProperty("fail_details", string(body, "fail_details"));
        return ok(call.deepCopy());
    }

    /** GET calls/{callId}/access_token: the VoIP token of a call that has not ended (the same one each time). */
    private synchronized Reply callAccessToken(Request req) {
        JsonObject call = ownCall(req);
        if (ENDED_CALL_STATUSES.contains(string(call, "status"))) throw new HttpError(422, "Call has already ended");
        int id = call.get("id").getAsInt();
        String token = callAccessTokens.computeIfAbsent(id, k -> signJwt(map("call_id", k,
                "end_user_id", call.get("end_user_id").getAsInt(), "exp", nowSeconds() + 3600), serverKey));
        return ok(map("token", token));
    }

    /** POST calls/{callId}/escalations: asks for an agent; GET lists the call's escalations, latest first. */
    private synchronized Reply escalateCall(Request req) {
        JsonObject call = ownCall(req);
        Map<String, Object> escalation = map("id", nextEscalationId++, "status", "created");
        callEscalations.computeIfAbsent(call.get("id").getAsInt(), k -> new ArrayList<>()).add(0, escalation);
        return ok(escalation);
    }

    private synchronized Reply callEscalations(Request req) {
        return ok(callEscalations.getOrDefault(ownCall(req).get("id").getAsInt(), List.of()));
    }

    /**
     * POST agent/calls/incoming {"end_user_id", "menu_id", "agent_name"}: the agent calls the end user; answers
     * {call, push}, push being the data the host app hands to Ujet.canHandlePush.
     */
    private Reply agentIncomingCall(Request req) {
        JsonObject body = req.json();
        int menuId = menuId(string(body, "menu_id"));
        synchronized (this) {
            Integer endUserId = body.has("end_user_id") ? body.get("end_user_id").getAsInt() : null;
            if (endUserId == null || !endUsers.containsKey(endUserId)) throw new HttpError(404, "End user not found");
            int deviceId = devices.values().stream().filter(d -> endUserId.equals(d.get("end_user_id")))
                    .map(d -> (Integer) d.get("id")).reduce((a, b) -> b).orElseThrow(() -> new HttpError(404, "No device"));
            JsonObject call = newCall(endUserId, deviceId, menuId, "IncomingCall", "connecting", null);
            call.addProperty("voip_provider", VOIP_PROVIDERS.get(0));
            addAgent(call, string(body, "agent_name"), "connecting");
            return ok(map("call", toMap(call), "push", map("ujet_noti_type", "connect_call",
                    "call_id", call.get("id").getAsString(), "call_type", "IncomingCall")));
        }
    }

    /** POST agent/calls/{callId}/assign {"agent_name"}: an agent takes the queued call; it starts connecting. */
    private synchronized Reply agentAssignCall(Request req) {
        JsonObject call = anyCall(req);
        if (!"queued".equals(string(call, "status"))) throw new HttpError(409, "Call is " + string(call, "status"));
        call.addProperty("status", "connecting");
        addAgent(call, req.body().isBlank() ? null : string(req.json(), "agent_name"), "connecting");
        return ok(call.deepCopy());
    }

    /** POST agent/calls/{callId}/connect: the agent's side of a connecting call answers. */
    private synchronized Reply agentConnectCall(Request req) {
        JsonObject call = anyCall(req);
        if (!"connecting".equals(string(call, "status"))) throw new HttpError(409, "Call is " + string(call, "status"));
        call.addProperty("status", "connected");
        call.addProperty("answered", true);
        for (JsonElement p : call.getAsJsonArray("participants")) p.getAsJsonObject().addProperty("status", "connected");
        return ok(call.deepCopy());
    }

    /** POST agent/calls/{callId}/end: the agent hangs up. */
    private synchronized Reply agentEndCall(Request req) {
        JsonObject call = anyCall(req);
        if (ENDED_CALL_STATUSES.contains(string(call, "status"))) throw new HttpError(409, "Call has already ended");
        endCall(call, "finished");
        return ok(call.deepCopy());
    }

    private JsonObject newCall(int endUserId, int deviceId, int menuId, String type, String status, String lang) {
        JsonObject menu = findMenu(data.getAsJsonArray("menus"), m -> m.get("id").getAsInt() == menuId);
        JsonObject call = new JsonObject();
        int id = nextCallId++;
        call.addProperty("id", id);
        call.addProperty("type", type);
        call.addProperty("status", status);
        call.addProperty("menu_id", menuId);
        call.addProperty("lang", language(lang));
        call.addProperty("menu_name", string(localize(menu, language(lang)), "name"));
        call.addProperty("created_at", java.time.Instant.now().toString());
        call.addProperty("end_user_id", endUserId);
        call.addProperty("device_id", deviceId);
        call.add("end_user", GSON.toJsonTree(endUsers.get(endUserId)));
        JsonObject selected = new JsonObject();
        selected.addProperty("id", menuId);
        call.add("selected_menu", selected);
        JsonArray participants = new JsonArray();
        JsonObject endUser = new JsonObject();
        endUser.addProperty("id", nextParticipantId++);
        endUser.addProperty("role", "end_user");
        endUser.addProperty("status", "connecting");
        participants.add(endUser);
        call.add("participants", participants);
        JsonObject settings = object(data, "calls"); // {"rating_enabled": true} offers the CSAT rating after a call
        call.addProperty("rating_enabled", settings != null && settings.has("rating_enabled")
                && settings.get("rating_enabled").getAsBoolean());
        calls.put(id, call);
        return call;
    }

    private void addAgent(JsonObject call, String name, String status) {
        JsonObject agent = new JsonObject();
        agent.addProperty("id", nextParticipantId++);
        agent.addProperty("name", name == null || name.isEmpty() ? "Agent " + agent.get("id").getAsInt() : name);
        agent.addProperty("avatar_url", (String) null);
        call.add("agent", agent.deepCopy());
        call.add("assigned_agent", agent.deepCopy());
        call.addProperty("agent_id", agent.get("id").getAsInt());
        agent.addProperty("role", "agent");
        agent.addProperty("status", status);
        call.getAsJsonArray("participants").add(agent);
    }

    private static void endCall(JsonObject call, String status) {
        call.addProperty("status", status);
        call.addProperty("ended_at", java.time.Instant.now().toString());
        for (JsonElement p : call.getAsJsonArray("participants")) p.getAsJsonObject().addProperty("status", "finished");
    }

    /** The call of the path, 404 when it is not one of the signed-in end user's. */
    private JsonObject ownCall(Request req) {
        JsonObject call = anyCall(req);
        if (call.get("end_user_id").getAsInt() != req.claims().get("end_user_id").getAsInt()) {
            throw new HttpError(404, "Call not found: " + req.param("callId"));
        }
        return call;
    }

    private JsonObject anyCall(Request req) {
        try {
            JsonObject call = calls.get(Integer.parseInt(req.param("callId")));
            if (call != null) return call;
        } catch (NumberFormatException ignored) { /* answered below */ }
        throw new HttpError(404, "Call not found: " + req.param("callId"));
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (HttpError e) {
            reply = new Reply(e.status, Map.of("message", e.getMessage()));
        } catch (Exception e) {
            reply = new Reply(500, Map.of("message", "Internal error: " + e));
        }
        byte[] bytes = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        if (verbose) System.err.printf("%s %s -> %d%n", ex.getRequestMethod(), ex.getRequestURI(), reply.status());
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        // A client whose HTTP stack refuses PATCH sends a POST naming it in X-HTTP-Method-Override.
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = "POST".equals(ex.getRequestMethod()) && override != null ? override : ex.getRequestMethod();
        if (path.startsWith(PREFIX)) {
            path = path.substring(PREFIX.length());
            for (Route route : routes) {
                Matcher m = route.pattern().matcher(path);
                if (!route.method().equals(method) || !m.matches()) continue;
                Map<String, String> params = new HashMap<>();
                for (int i = 0; i < route.names().size(); i++) params.put(route.names().get(i), decode(m.group(i + 1)));
                JsonObject claims = authorize(route.auth(), ex.getRequestHeaders().getFirst("Authorization"));
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                return route.handler().handle(new Request(method, path, params,
                        parseQuery(ex.getRequestURI().getRawQuery()), body, claims));
            }
        }
        throw new HttpError(404, "Not found");
    }

    /** Returns the auth_token claims for API routes; throws 401 when the bearer token is not acceptable. */
    private JsonObject authorize(Auth auth, String header) {
        if (auth == Auth.NONE) return null;
        String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : "";
        if (token.isEmpty()) throw new HttpError(401, "Authorization: Bearer token required");
        if (auth == Auth.LOG_PROXY) {
            synchronized (this) {
                if (!logProxyTokens.contains(token)) throw new HttpError(401, "log proxy token is not valid");
            }
            return null;
        }
        JsonObject claims;
        try {
            claims = Jwt.verify(token, serverKey, nowSeconds());
        } catch (Jwt.Invalid e) {
            throw new HttpError(401, e.expired ? "auth token has expired" : "auth token is not valid");
        }
        synchronized (this) {
            try { // the device, its end user and the company must be ones this server knows
                if (devices.containsKey(claims.get("device_id").getAsInt()) && claims.get("company_id").getAsInt() == companyId
                        && endUsers.containsKey(claims.get("end_user_id").getAsInt())) return claims;
            } catch (RuntimeException ignored) { /* missing or non-numeric claim: answered below */ }
        }
        throw new HttpError(401, "auth token was not issued by this server");
    }

    // ---------------------------------------------------------------- helpers

    /** The requested language when the company has it enabled, else the first enabled one. */
    private String language(String requested) {
        String first = null;
        for (JsonElement e : data.getAsJsonObject("company").getAsJsonArray("languages")) {
            JsonObject l = e.getAsJsonObject();
            if (!l.has("enabled") || !l.get("enabled").getAsBoolean()) continue;
            String lang = string(l, "lang");
            if (lang != null && lang.equals(requested)) return lang;
            if (first == null) first = lang;
        }
        return first != null ? first : "en";
    }

    /** Copy of a menu with the name resolved for {@code lang}, children localized, channels given menu_id. */
    private JsonObject localize(JsonObject menu, String lang) {
        JsonObject out = menu.deepCopy();
        JsonObject names = object(menu, "name"); // {"en": "...", "es": "..."} or a plain string
        if (names != null) out.add("name", names.has(lang) ? names.get(lang) : names.entrySet().iterator().next().getValue());
        JsonArray children = new JsonArray();
        JsonElement src = menu.get("children");
        if (src != null && src.isJsonArray()) {
            for (JsonElement c : src.getAsJsonArray()) children.add(localize(c.getAsJsonObject(), lang));
        }
        out.add("children", children);
        JsonObject channels = object(out, "channels");
        if (channels != null) {
            for (String name : channels.keySet()) {
                JsonObject c = object(channels, name);
                if (c != null && !c.has("menu_id")) c.add("menu_id", menu.get("id"));
            }
        }
        return out;
    }

    private static JsonObject findMenu(JsonArray menus, Predicate<JsonObject> test) {
        for (JsonElement e : menus) {
            JsonObject m = e.getAsJsonObject();
            if (test.test(m)) return m;
            JsonElement children = m.get("children");
            if (children != null && children.isJsonArray()) {
                JsonObject found = findMenu(children.getAsJsonArray(), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Parses a menu id path parameter; 404 when it is not a menu of the data file. */
    private int menuId(String raw) {
        try {
            int id = Integer.parseInt(raw);
            if (findMenu(data.getAsJsonArray("menus"), m -> m.get("id").getAsInt() == id) != null) return id;
        } catch (NumberFormatException ignored) { /* answered below */ }
        throw new HttpError(404, "Menu not found: " + raw);
    }

    private static void checkMenuIds(JsonArray menus, Set<Integer> seen) {
        for (JsonElement e : menus) {
            JsonObject m = e.getAsJsonObject();
            if (!m.has("id") || !seen.add(m.get("id").getAsInt())) {
                throw new IllegalArgumentException("data file: every menu needs a unique id: " + m.get("id"));
            }
            if (m.has("children")) checkMenuIds(m.getAsJsonArray("children"), seen);
        }
    }

    private static Reply ok(Object body) { return new Reply(200, body); }

    private static Reply okOrEmpty(JsonObject o) { return ok(o == null ? new JsonObject() : o.deepCopy()); }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** The array of objects under {@code key}; 400 when it is not one. */
    private static List<JsonObject> objects(JsonObject parent, String key) {
        JsonElement list = parent.get(key);
        if (list == null || !list.isJsonArray()) throw new HttpError(400, key + " must be an array");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list.getAsJsonArray()) {
            if (!e.isJsonObject()) throw new HttpError(400, key + " must hold objects");
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static Map<String, Object> toMap(JsonObject o) { return GSON.fromJson(o, MAP_TYPE); }

    private static JsonObject object(JsonObject parent, String key) {
        JsonElement e = parent == null ? null : parent.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String string(JsonObject parent, String key) {
        JsonElement e = parent.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static JsonElement require(JsonObject data, String key) {
        JsonElement e = data.get(key);
        if (e == null || e.isJsonNull()) throw new IllegalArgumentException("data file: missing " + key);
        return e;
    }

    private static String requireString(JsonObject data, String key) { return require(data, key).getAsString(); }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) query.put(decode(pair), "");
            else query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static long nowSeconds() { return System.currentTimeMillis() / 1000; }
}
