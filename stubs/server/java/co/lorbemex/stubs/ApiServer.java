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
        // Phone calls: in-app IVR and scheduled calls, their time slots, a call's state
        route("POST", "calls/in_app_ivr", Auth.API, this::createInAppIvrCall);
        route("POST", "calls", Auth.API, this::createCall);
        route("GET", "menus/{menuId}/time_slots", Auth.API, this::timeSlots);
        route("GET", "calls/{callId}", Auth.API, this::getCall);
        route("PATCH", "calls/{callId}", Auth.API, this::updateCall);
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

    // ---------------------------------------------------------------- calls: in-app IVR and scheduled calls

    /** Calls of every type by id; the type field (InAppIvrCall, ScheduledCall, ...) tells them apart. Guarded by this. */
    private final Map<Integer, Map<String, Object>> calls = new LinkedHashMap<>();
    private int nextCallId = 1;

    /** "y-M-d H:m Z", one of the forms the SDK's time parser reads; the picker shows it as it is. */
    private static final java.time.format.DateTimeFormatter SLOT_FORMAT =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm Z", Locale.ENGLISH);
    /** The SDK's server time format, e.g. 2015-07-23T14:18:38.409+0000. */
    private static final java.time.format.DateTimeFormatter SERVER_TIME_FORMAT =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
    private static final int SLOT_MINUTES = 30, SLOT_COUNT = 8;
    private static final Set<String> ENDED_STATUSES = Set.of("finished", "failed", "voicemail_received", "voicemail_read");

    /** A copy of each call, in the form GET calls/{id} answers. */
    public synchronized List<Map<String, Object>> calls() {
        return calls.values().stream().map(c -> (Map<String, Object>) new LinkedHashMap<>(c)).toList();
    }

    /** The agent's side: an agent takes the open call; it is connected, with the agent on it. */
    public synchronized void agentConnectsCall(int callId, String agentName) {
        Map<String, Object> call = openCall(callId);
        Map<String, Object> agent = map("id", 1, "name", agentName, "avatar_url", null);
        call.put("status", "connected");
        call.put("agent_id", 1);
        call.put("agent", agent);
        call.put("participants", new ArrayList<>(List.of(map("id", 1, "role", "agent", "status", "connected",
                "name", agentName, "avatar_url", null))));
        call.put("connected_at", serverTime(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
    }

    /** The agent's side: the agent hangs up; the call is finished. */
    public synchronized void agentFinishesCall(int callId) {
        Map<String, Object> call = openCall(callId);
        call.put("status", "finished");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> participants = (List<Map<String, Object>>) call.get("participants");
        if (participants != null) participants.forEach(p -> p.put("status", "finished"));
        call.put("ended_at", serverTime(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
    }

    private Map<String, Object> openCall(int callId) {
        Map<String, Object> call = calls.get(callId);
        if (call == null) throw new IllegalArgumentException("no call " + callId);
        if (ENDED_STATUSES.contains((String) call.get("status"))) throw new IllegalStateException("call " + callId + " has ended");
        return call;
    }

    /**
     * POST calls/in_app_ivr {phone_number, menu_id, lang, custom_data_*}: the end user is about to call the IVR from
     * this number; the call is queued until an agent takes it. Answers the call.
     */
    private Reply createInAppIvrCall(Request req) {
        JsonObject body = req.json();
        String phone = string(body, "phone_number");
        if (phone == null || phone.isBlank()) throw new HttpError(422, "phone_number is required");
        JsonElement menu = body.get("menu_id");
        Integer menuId = menu == null || menu.isJsonNull() ? null : menuId(menu.getAsString());
        Map<String, Object> call = newCall(req, "InAppIvrCall", "queued", menuId, string(body, "lang"), phone);
        return ok(call);
    }

    /**
     * POST calls {phone_number, call: {type, menu_id, lang, scheduled_at, recording_permission, ...}}. Here: a
     * ScheduledCall at one of the menu's free time slots; answers the call, status "scheduled".
     */
    private Reply createCall(Request req) {
        JsonObject body = req.json(), call = object(body, "call");
        if (call == null) throw new HttpError(400, "call is required");
        String type = string(call, "type");
        if (!"ScheduledCall".equals(type)) throw new HttpError(422, "Unsupported call type: " + type);
        String phone = string(body, "phone_number");
        if (phone == null || phone.isBlank()) throw new HttpError(422, "phone_number is required");
        JsonElement menu = call.get("menu_id");
        if (menu == null || menu.isJsonNull()) throw new HttpError(422, "call.menu_id is required");
        int menuId = menuId(menu.getAsString());
        java.time.ZonedDateTime at;
        try {
            at = java.time.ZonedDateTime.parse(String.valueOf(string(call, "scheduled_at")), SERVER_TIME_FORMAT);
        } catch (java.time.format.DateTimeParseException e) {
            throw new HttpError(422, "call.scheduled_at is not a time: " + string(call, "scheduled_at"));
        }
        synchronized (this) {
            if (!freeSlots(menuId, endUserId(req)).contains(at.toInstant())) {
                throw new HttpError(422, "The time is not an available slot");
            }
            Map<String, Object> created = newCall(req, "ScheduledCall", "scheduled", menuId, string(call, "lang"), phone);
            created.put("scheduled_at", serverTime(at.withZoneSameInstant(java.time.ZoneOffset.UTC)));
            created.put("recording_permission", string(call, "recording_permission"));
            return ok(new LinkedHashMap<>(created));
        }
    }

    /** GET menus/{menuId}/time_slots?lang=: the next free slots of a menu whose calls can be scheduled. */
    private Reply timeSlots(Request req) {
        int menuId = menuId(req.param("menuId"));
        JsonObject voice = object(object(findMenu(data.getAsJsonArray("menus"), m -> m.get("id").getAsInt() == menuId),
                "channels"), "voice_call");
        if (voice == null || !voice.has("schedule_enabled") || !voice.get("schedule_enabled").getAsBoolean()) {
            throw new HttpError(422, "Calls to menu " + menuId + " cannot be scheduled");
        }
        synchronized (this) {
            return ok(freeSlots(menuId, endUserId(req)).stream()
                    .map(i -> SLOT_FORMAT.format(i.atZone(java.time.ZoneOffset.UTC))).toList());
        }
    }

    /** GET calls/{callId}: one of the end user's calls. */
    private synchronized Reply getCall(Request req) {
        return ok(new LinkedHashMap<>(ownCall(req)));
    }

    /**
     * PATCH calls/{callId}: {call: {status, fail_reason, fail_details}} moves an open call on (the end user cancels
     * with status failed); {verifiable} records whether the end user can be verified on the device.
     */
    private Reply updateCall(Request req) {
        JsonObject body = req.json(), change = object(body, "call");
        synchronized (this) {
            Map<String, Object> call = ownCall(req);
            if (body.has("verifiable")) call.put("verifiable", body.get("verifiable").getAsBoolean());
            if (change != null && change.has("status")) {
                String status = string(change, "status");
                if (ENDED_STATUSES.contains((String) call.get("status"))) throw new HttpError(422, "The call has ended");
                if (!"failed".equals(status) && !"finished".equals(status)) throw new HttpError(422, "Cannot move a call to " + status);
                call.put("status", status);
                call.put("fail_reason", string(change, "fail_reason"));
                call.put("fail_details", string(change, "fail_details"));
                call.put("ended_at", serverTime(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
            }
            return ok(new LinkedHashMap<>(call));
        }
    }

    private synchronized Map<String, Object> newCall(Request req, String type, String status, Integer menuId,
                                                     String lang, String phone) {
        int id = nextCallId++;
        Map<String, Object> call = map("id", id, "type", type, "status", status, "menu_id", menuId,
                "lang", language(lang), "phone_number", phone, "end_user_id", endUserId(req),
                "device_id", req.claims().get("device_id").getAsInt(),
                "created_at", java.time.OffsetDateTime.now(java.time.ZoneOffset.UTC).toString(),
                "menu_path", menuId == null ? null : menuPath(menuId, language(lang)),
                "agent_id", null, "agent", null, "participants", new ArrayList<>(), "fail_reason", null);
        calls.put(id, call);
        return call;
    }

    /** The next SLOT_COUNT slot starts, on the half hour from an hour ahead, less the end user's open scheduled calls. */
    private List<java.time.Instant> freeSlots(int menuId, int endUserId) {
        Set<java.time.Instant> booked = new HashSet<>();
        for (Map<String, Object> c : calls.values()) {
            if ("ScheduledCall".equals(c.get("type")) && "scheduled".equals(c.get("status"))
                    && Objects.equals(c.get("end_user_id"), endUserId) && Objects.equals(c.get("menu_id"), menuId)) {
                booked.add(java.time.ZonedDateTime.parse((String) c.get("scheduled_at"), SERVER_TIME_FORMAT).toInstant());
            }
        }
        java.time.ZonedDateTime slot = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).plusHours(1)
                .truncatedTo(java.time.temporal.ChronoUnit.HOURS);
        List<java.time.Instant> out = new ArrayList<>();
        for (int i = 0; out.size() < SLOT_COUNT; i++, slot = slot.plusMinutes(SLOT_MINUTES)) {
            if (!booked.contains(slot.toInstant())) out.add(slot.toInstant());
        }
        return out;
    }

    /** The call of the path's callId; 404 when there is none or it is another end user's. */
    private Map<String, Object> ownCall(Request req) {
        Map<String, Object> call = null;
        try {
            call = calls.get(Integer.parseInt(req.param("callId")));
        } catch (NumberFormatException ignored) { /* answered below */ }
        if (call == null || !Objects.equals(call.get("end_user_id"), endUserId(req))) {
            throw new HttpError(404, "Call not found: " + req.param("callId"));
        }
        return call;
    }

    private static int endUserId(Request req) { return req.claims().get("end_user_id").getAsInt(); }

    /** "Support / Billing / Payments" in the language. */
    private String menuPath(int menuId, String lang) {
        List<String> names = new ArrayList<>();
        if (!pathTo(data.getAsJsonArray("menus"), menuId, lang, names)) return null;
        return String.join(" / ", names);
    }

    private boolean pathTo(JsonArray menus, int menuId, String lang, List<String> names) {
        for (JsonElement e : menus) {
            JsonObject m = localize(e.getAsJsonObject(), lang);
            names.add(string(m, "name"));
            if (m.get("id").getAsInt() == menuId) return true;
            JsonElement children = e.getAsJsonObject().get("children");
            if (children != null && children.isJsonArray() && pathTo(children.getAsJsonArray(), menuId, lang, names)) return true;
            names.remove(names.size() - 1);
        }
        return false;
    }

    private static String serverTime(java.time.ZonedDateTime time) { return SERVER_TIME_FORMAT.format(time); }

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
        // The SDK sends PATCH as a POST that names it in X-HTTP-Method-Override.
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
