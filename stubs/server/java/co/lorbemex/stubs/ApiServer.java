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

    /**
     * NONE: open; API: Bearer auth_token from auth/token; LOG_PROXY: Bearer log_proxy_auth_token;
     * CONVERSATION: Bearer chat transport token from chats/{id}/token.
     */
    enum Auth { NONE, API, LOG_PROXY, CONVERSATION }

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
        // chat: the chat API, the chat transport's conversations (the Conversations stand-in) and the agent's side
        route("POST", "chats", Auth.API, this::createChat);
        route("GET", "chats/{chatId}", Auth.API, this::getChat);
        route("PATCH", "chats/{chatId}", Auth.API, this::updateChat);
        route("POST", "chats/{chatId}/token", Auth.API, this::chatToken);
        route("GET", "menus/{menuId}/virtual_agent_settings", Auth.API, this::virtualAgentSettings);
        route("POST", "{commType}/{commId}/end_user_event", Auth.API, this::endUserEvent);
        route("GET", "conversations/{sid}", Auth.CONVERSATION, this::conversation);
        route("GET", "conversations/{sid}/events", Auth.CONVERSATION, this::conversationEvents);
        route("GET", "conversations/{sid}/messages", Auth.CONVERSATION, this::conversationMessages);
        route("POST", "conversations/{sid}/messages", Auth.CONVERSATION, this::conversationSend);
        route("POST", "conversations/{sid}/participants", Auth.CONVERSATION, this::conversationJoin);
        route("DELETE", "conversations/{sid}/participants", Auth.CONVERSATION, this::conversationLeave);
        route("POST", "conversations/{sid}/typing", Auth.CONVERSATION, this::conversationTyping);
        route("POST", "conversations/{sid}/attributes", Auth.CONVERSATION, this::conversationAttributes);
        route("POST", "agent/chats/{chatId}/assign", Auth.NONE, this::agentAssign);
        route("POST", "agent/chats/{chatId}/typing", Auth.NONE, this::agentTyping);
        route("POST", "agent/chats/{chatId}/messages", Auth.NONE, this::agentMessage);
        route("POST", "agent/chats/{chatId}/end", Auth.NONE, this::agentEnd);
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

    // ---------------------------------------------------------------- chat

    // Chats by id and the chat transport's conversations by sid (guarded by this). Each conversation keeps its
    // messages, its participants (identity -> attributes) and a numbered list of events that its members' clients
    // read (GET conversations/{sid}/events?after=N).
    private final Map<Integer, Map<String, Object>> chats = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> conversations = new LinkedHashMap<>();
    private final List<Map<String, Object>> endUserEvents = new ArrayList<>();
    private int nextChatId = 1, nextAgentId = 1;

    /** Chats as they stand: id, status, menu_id, lang, channel_sid, end_user_id, agent, ... */
    public synchronized List<Map<String, Object>> chats() { return List.copyOf(chats.values()); }

    /** Messages of a chat's conversation: sid, index, author, body (the JSON the SDK sent), date_created. */
    public synchronized List<Map<String, Object>> chatMessages(int chatId) {
        return List.copyOf(messagesOf(conversationOf(chatId)));
    }

    /** Events the SDK posted to {commType}/{commId}/end_user_event, with comm_type and comm_id added. */
    public synchronized List<Map<String, Object>> endUserEvents() { return List.copyOf(endUserEvents); }

    /** POST chats {"chat": {menu_id, lang, ...}}: a queued chat of the end user with its conversation. */
    private Reply createChat(Request req) {
        JsonObject chat = object(req.json(), "chat");
        if (chat == null || !chat.has("menu_id")) throw new HttpError(400, "chat.menu_id is required");
        int menuId = menuId(chat.get("menu_id").getAsString());
        JsonObject menu = findMenu(data.getAsJsonArray("menus"), m -> m.get("id").getAsInt() == menuId);
        JsonObject channel = object(object(menu, "channels"), "chat");
        if (channel == null || !channel.has("enabled") || !channel.get("enabled").getAsBoolean()) {
            throw new HttpError(422, "Chat is not available for this menu");
        }
        String sid = "CH" + HexFormat.of().formatHex(randomBytes(16));
        synchronized (this) {
            int id = nextChatId++;
            Map<String, Object> c = map("id", id, "status", "queued", "status_text", null, "menu_id", menuId,
                    "lang", language(string(chat, "lang")), "channel_sid", sid, "provider_type", "twilio_conversations",
                    "rating_enabled", chatSetting("rating_enabled"), "survey_enabled", false, "timeout_at", null,
                    "end_user_id", req.claims().get("end_user_id").getAsInt(), "agent_id", null, "agent", null,
                    "custom_data", chat.has("custom_data") ? GSON.fromJson(chat.get("custom_data"), Object.class) : null,
                    "created_at", System.currentTimeMillis());
            chats.put(id, c);
            conversations.put(sid, map("sid", sid, "chat_id", id, "messages", new ArrayList<Map<String, Object>>(),
                    "participants", new LinkedHashMap<String, Object>(), "events", new ArrayList<Map<String, Object>>()));
            return new Reply(201, new LinkedHashMap<>(c));
        }
    }

    /** GET chats/{chatId}: the end user's chat. */
    private synchronized Reply getChat(Request req) { return ok(new LinkedHashMap<>(ownChat(req))); }

    /** PATCH chats/{chatId} {"chat": {status, post_session_transfer_status}}: the end user ends (or re-queues) the chat. */
    private synchronized Reply updateChat(Request req) {
        Map<String, Object> chat = ownChat(req);
        JsonObject body = object(req.json(), "chat");
        if (body == null) throw new HttpError(400, "chat is required");
        String status = string(body, "status");
        if (status != null) {
            if (!List.of("queued", "finished").contains(status)) throw new HttpError(422, "status cannot be " + status);
            if (isOver(chat)) throw new HttpError(422, "The chat has already ended");
            chat.put("status", status);
            if (status.equals("finished")) chat.put("ended_by", "end_user");
        }
        if (body.has("post_session_transfer_status")) {
            chat.put("post_session_transfer_status", string(body, "post_session_transfer_status"));
        }
        return ok(new LinkedHashMap<>(chat));
    }

    /** POST chats/{chatId}/token {device_id, provider_type}: the transport token of the end user in the chat's conversation. */
    private synchronized Reply chatToken(Request req) {
        Map<String, Object> chat = ownChat(req);
        if (!"twilio_conversations".equals(string(req.json(), "provider_type"))) throw new HttpError(422, "unknown provider_type");
        if (isOver(chat)) throw new HttpError(422, "The chat has ended");
        String identity = "end_user_" + chat.get("end_user_id");
        return ok(map("token", conversationToken(identity, (String) chat.get("channel_sid")), "identity", identity));
    }

    /** GET menus/{menuId}/virtual_agent_settings?lang=&channel=chat: whether a virtual agent answers the menu's chats. */
    private Reply virtualAgentSettings(Request req) {
        int menuId = menuId(req.param("menuId"));
        JsonObject menu = findMenu(data.getAsJsonArray("menus"), m -> m.get("id").getAsInt() == menuId);
        JsonObject channel = object(object(menu, "channels"), "chat");
        boolean enabled = channel != null && channel.has("virtual_agent_available") && channel.get("virtual_agent_available").getAsBoolean();
        return ok(map("enabled", enabled, "lang", language(req.query("lang"))));
    }

    /** POST {commType}/{commId}/end_user_event {"event": {...}}: stores the event. */
    private Reply endUserEvent(Request req) {
        JsonObject body = req.json();
        synchronized (this) {
            if (req.param("commType").equals("chats")) ownChat(req, req.param("commId"));
            Map<String, Object> event = new LinkedHashMap<>(toMap(body));
            event.putAll(map("comm_type", req.param("commType"), "comm_id", req.param("commId"), "received_at", System.currentTimeMillis()));
            endUserEvents.add(event);
            return ok(map("received", true));
        }
    }

    /** GET conversations/{sid}: its participants and the number of its last event (a client reads on from there). */
    private synchronized Reply conversation(Request req) {
        Map<String, Object> c = ownConversation(req);
        return ok(map("sid", c.get("sid"), "participants", new ArrayList<>(participantsOf(c).keySet()),
                "last_event", eventsOf(c).size()));
    }

    /** GET conversations/{sid}/events?after=N: the events after N, waiting up to a second for one. */
    private synchronized Reply conversationEvents(Request req) throws InterruptedException {
        Map<String, Object> c = ownConversation(req);
        int after = req.query("after") == null ? 0 : Integer.parseInt(req.query("after"));
        long end = System.currentTimeMillis() + 1000;
        while (eventsOf(c).size() <= after && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        List<Map<String, Object>> events = eventsOf(c);
        return ok(map("events", new ArrayList<>(events.subList(Math.min(after, events.size()), events.size()))));
    }

    /** GET conversations/{sid}/messages?last=N: the last N messages (all without N). */
    private synchronized Reply conversationMessages(Request req) {
        List<Map<String, Object>> messages = messagesOf(ownConversation(req));
        int last = req.query("last") == null ? messages.size() : Integer.parseInt(req.query("last"));
        return ok(new ArrayList<>(messages.subList(Math.max(0, messages.size() - last), messages.size())));
    }

    /** POST conversations/{sid}/messages {"body": "..."}: a participant's message. */
    private synchronized Reply conversationSend(Request req) {
        Map<String, Object> c = ownConversation(req);
        String identity = req.claims().get("identity").getAsString(), body = string(req.json(), "body");
        if (!participantsOf(c).containsKey(identity)) throw new HttpError(403, "User not participant of conversation");
        if (body == null) throw new HttpError(400, "body is required");
        return ok(addMessage(c, identity, body));
    }

    /** POST conversations/{sid}/participants: the token's identity joins. */
    private synchronized Reply conversationJoin(Request req) {
        Map<String, Object> c = ownConversation(req);
        join(c, req.claims().get("identity").getAsString());
        return ok(map("participants", new ArrayList<>(participantsOf(c).keySet())));
    }

    /** DELETE conversations/{sid}/participants: the token's identity leaves. */
    private synchronized Reply conversationLeave(Request req) {
        Map<String, Object> c = ownConversation(req);
        String identity = req.claims().get("identity").getAsString();
        if (participantsOf(c).remove(identity) != null) addEvent(c, map("type", "participant_deleted", "identity", identity));
        return ok(map("participants", new ArrayList<>(participantsOf(c).keySet())));
    }

    /** POST conversations/{sid}/typing: the token's identity is typing. */
    private synchronized Reply conversationTyping(Request req) {
        Map<String, Object> c = ownConversation(req);
        String identity = req.claims().get("identity").getAsString();
        if (!participantsOf(c).containsKey(identity)) throw new HttpError(403, "User not participant of conversation");
        addEvent(c, map("type", "typing", "identity", identity));
        return ok(map("typing", identity));
    }

    /** POST conversations/{sid}/attributes {"attributes": {...}}: the participant's attributes (the message preview). */
    private synchronized Reply conversationAttributes(Request req) {
        Map<String, Object> c = ownConversation(req);
        String identity = req.claims().get("identity").getAsString();
        if (!participantsOf(c).containsKey(identity)) throw new HttpError(403, "User not participant of conversation");
        Object attributes = GSON.fromJson(req.json().get("attributes"), Object.class);
        participantsOf(c).put(identity, attributes);
        addEvent(c, map("type", "participant_updated", "identity", identity, "attributes", attributes));
        return ok(map("identity", identity, "attributes", attributes));
    }

    /** POST agent/chats/{chatId}/assign {"name"}: an agent takes the chat and joins its conversation. */
    private synchronized Reply agentAssign(Request req) {
        Map<String, Object> chat = chat(req.param("chatId"));
        if (isOver(chat)) throw new HttpError(422, "The chat has ended");
        JsonObject body = req.body().isBlank() ? new JsonObject() : req.json();
        int agentId = nextAgentId++;
        Map<String, Object> agent = map("id", agentId, "name", string(body, "name") != null ? string(body, "name") : "Agent " + agentId,
                "avatar_url", null);
        chat.putAll(map("status", "assigned", "agent_id", agentId, "agent", agent));
        join(conversations.get((String) chat.get("channel_sid")), agentIdentity(chat));
        return ok(new LinkedHashMap<>(chat));
    }

    /** POST agent/chats/{chatId}/typing: the chat's agent is typing. */
    private synchronized Reply agentTyping(Request req) {
        Map<String, Object> chat = assignedChat(req.param("chatId"));
        addEvent(conversations.get((String) chat.get("channel_sid")), map("type", "typing", "identity", agentIdentity(chat)));
        return ok(map("typing", agentIdentity(chat)));
    }

    /** POST agent/chats/{chatId}/messages: the agent's message, a chat message object ({"type": "text", "content": ...}). */
    private synchronized Reply agentMessage(Request req) {
        Map<String, Object> chat = assignedChat(req.param("chatId"));
        JsonObject message = req.json();
        if (string(message, "type") == null) throw new HttpError(400, "type is required");
        return ok(addMessage(conversations.get((String) chat.get("channel_sid")), agentIdentity(chat), GSON.toJson(message)));
    }

    /** POST agent/chats/{chatId}/end: the agent ends the chat; its members are told in the conversation. */
    private synchronized Reply agentEnd(Request req) {
        Map<String, Object> chat = assignedChat(req.param("chatId"));
        chat.putAll(map("status", "finished", "ended_by", "agent"));
        addMessage(conversations.get((String) chat.get("channel_sid")), agentIdentity(chat), "{\"type\":\"noti\",\"event\":\"chatEnded\"}");
        return ok(new LinkedHashMap<>(chat));
    }

    private boolean chatSetting(String key) {
        JsonObject chats = object(data, "chats");
        return chats != null && chats.has(key) && chats.get(key).getAsBoolean();
    }

    private String conversationToken(String identity, String sid) {
        return signJwt(map("identity", identity, "conversation_sid", sid, "service_url", baseUrl() + "conversations/",
                "exp", nowSeconds() + tokenTtlSeconds), serverKey);
    }

    private static boolean isOver(Map<String, Object> chat) {
        return List.of("finished", "canceled", "failed").contains((String) chat.get("status"));
    }

    private static String agentIdentity(Map<String, Object> chat) { return "agent_" + chat.get("agent_id"); }

    private Map<String, Object> chat(String rawId) {
        Map<String, Object> chat = null;
        try { chat = chats.get(Integer.parseInt(rawId)); } catch (NumberFormatException ignored) { /* answered below */ }
        if (chat == null) throw new HttpError(404, "Chat not found: " + rawId);
        return chat;
    }

    private Map<String, Object> assignedChat(String rawId) {
        Map<String, Object> chat = chat(rawId);
        if (chat.get("agent_id") == null || isOver(chat)) throw new HttpError(422, "The chat has no agent");
        return chat;
    }

    private Map<String, Object> ownChat(Request req) { return ownChat(req, req.param("chatId")); }

    private Map<String, Object> ownChat(Request req, String rawId) {
        Map<String, Object> chat = chat(rawId);
        if (!chat.get("end_user_id").equals(req.claims().get("end_user_id").getAsInt())) throw new HttpError(404, "Chat not found: " + rawId);
        return chat;
    }

    private Map<String, Object> ownConversation(Request req) {
        Map<String, Object> c = conversations.get(req.param("sid"));
        if (c == null || !req.param("sid").equals(req.claims().get("conversation_sid").getAsString())) {
            throw new HttpError(404, "Conversation not found: " + req.param("sid"));
        }
        return c;
    }

    private Map<String, Object> conversationOf(int chatId) {
        return conversations.get((String) chat(String.valueOf(chatId)).get("channel_sid"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> messagesOf(Map<String, Object> c) { return (List<Map<String, Object>>) c.get("messages"); }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> eventsOf(Map<String, Object> c) { return (List<Map<String, Object>>) c.get("events"); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> participantsOf(Map<String, Object> c) { return (Map<String, Object>) c.get("participants"); }

    private void join(Map<String, Object> c, String identity) {
        if (participantsOf(c).containsKey(identity)) return;
        participantsOf(c).put(identity, null);
        addEvent(c, map("type", "participant_added", "identity", identity));
    }

    private Map<String, Object> addMessage(Map<String, Object> c, String author, String body) {
        List<Map<String, Object>> messages = messagesOf(c);
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> message = map("sid", "IM" + HexFormat.of().formatHex(randomBytes(16)), "index", messages.size(),
                "author", author, "body", body, "date_created", iso.format(new Date()));
        messages.add(message);
        addEvent(c, map("type", "message_added", "message", message));
        return message;
    }

    private void addEvent(Map<String, Object> c, Map<String, Object> event) {
        List<Map<String, Object>> events = eventsOf(c);
        event.put("seq", events.size() + 1);
        events.add(event);
        notifyAll();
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
        if (auth == Auth.CONVERSATION) {
            try {
                JsonObject claims = Jwt.verify(token, serverKey, nowSeconds());
                if (claims.has("identity") && claims.has("conversation_sid")) return claims;
            } catch (Jwt.Invalid ignored) { /* answered below */ }
            throw new HttpError(401, "chat token is not valid");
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
