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

    /**
     * A matched request: path parameters, decoded query, body (as UTF-8 text and as sent), its Content-Type and the
     * auth_token claims (API routes).
     */
    record Request(String method, String path, Map<String, String> params, Map<String, String> query,
                   String body, JsonObject claims, byte[] raw, String contentType) {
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
        // Emails, surveys and ratings
        route("POST", "emails", Auth.API, this::createEmail);
        route("GET", "{commType}/{commId}/survey", Auth.API, this::getSurvey);
        route("PUT", "{commType}/{commId}/survey", Auth.API, this::answerSurvey);
        route("PUT", "{commType}/{commId}/rating", Auth.API, this::rate);
        // Smart actions: the SDK's answers to an agent's requests, pre-session results, co-browse, media
        route("PUT", "{commType}/{commId}/smart_actions/{smartActionId}/notified", Auth.API, this::smartActionNotified);
        route("PUT", "{commType}/{commId}/smart_actions/{smartActionId}", Auth.API, this::smartActionStatus);
        route("POST", "{commType}/{commId}/pre_session_smart_action", Auth.API, this::preSessionSmartAction);
        route("POST", "{commType}/{commId}/text", Auth.API, this::smartActionText);
        route("POST", "{commType}/{commId}/verification", Auth.API, this::smartActionVerification);
        route("POST", "{commType}/{commId}/cobrowse", Auth.API, this::cobrowseSession);
        route("POST", "{commType}/{commId}/media", Auth.API, this::uploadMedia);
        // calls: VoIP calls (voicemail, incoming calls), their access tokens, and the agent's side of a call
        route("GET", "calls/voip_providers", Auth.API, this::voipProviders); // before calls/{callId}
        route("POST", "calls/ice_tokens", Auth.API, this::iceTokens);
        route("GET", "calls", Auth.API, this::callsInProgress);
        route("POST", "calls", Auth.API, this::createCall);
        route("POST", "calls/in_app_ivr", Auth.API, this::createInAppIvrCall);
        route("GET", "menus/{menuId}/time_slots", Auth.API, this::timeSlots);
        route("GET", "calls/{callId}", Auth.API, this::getCall);
        route("PATCH", "calls/{callId}", Auth.API, this::updateCall);
        route("GET", "calls/{callId}/access_token", Auth.API, this::callAccessToken);
        route("POST", "calls/{callId}/escalations", Auth.API, this::escalateCall);
        route("GET", "calls/{callId}/escalations", Auth.API, this::callEscalations);
        route("POST", "agent/calls/incoming", Auth.NONE, this::agentIncomingCall);
        route("POST", "agent/calls/{callId}/assign", Auth.NONE, this::agentAssignCall);
        route("POST", "agent/calls/{callId}/connect", Auth.NONE, this::agentConnectCall);
        route("POST", "agent/calls/{callId}/end", Auth.NONE, this::agentEndCall);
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
        // web forms: the agent's side sends a form into a chat; the SDK has the host's answer to it verified
        route("POST", "agent/chats/{chatId}/forms", Auth.NONE, this::agentForm);
        route("POST", "forms/verify", Auth.API, this::verifyForm);
        // chat history, transcripts, check-in and after-hours: the end user's earlier chats, a chat's transcript as a PDF,
        // the end user's check-in answers, and the agent's side: the queue asking for a check-in or timing it out, the desk
        // closing (after hours)
        route("GET", "chats/{chatId}/history", Auth.API, this::chatHistory);
        route("POST", "chats/{chatId}/generate_transcript_pdf", Auth.API, this::generateTranscript);
        route("GET", "chat_transcript_pdfs/{transcriptId}/download_transcript", Auth.API, this::downloadTranscript);
        route("POST", "chats/{chatId}/check_in/{action}", Auth.API, this::checkIn);
        route("POST", "agent/chats/{chatId}/check_in/{event}", Auth.NONE, this::agentCheckIn);
        route("POST", "agent/after_hours", Auth.NONE, this::agentAfterHours);
        // chat media and virtual-agent messages: the agent's side sends files and server messages, the SDK fetches them
        route("POST", "agent/chats/{chatId}/media", Auth.NONE, this::agentMedia);
        route("GET", "chats/{chatId}/media/{mediaId}", Auth.API, this::chatMedia);
        route("POST", "agent/chats/{chatId}/virtual_agent/messages", Auth.NONE, this::virtualAgentMessage);
        route("GET", "chats/{chatId}/messages/{messageId}", Auth.API, this::serverMessage);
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

    // ---------------------------------------------------------------- emails, surveys and ratings

    /** An uploaded file of an email: the part's field name, file name, content type and bytes. */
    public record EmailFile(String field, String filename, String contentType, byte[] bytes) { }

    /** A stored email: its id, the sender's end_user_id, the text fields and the files, in the order sent. */
    public record Email(int id, int endUserId, Map<String, String> fields, List<EmailFile> files) { }

    private final List<Email> emails = new ArrayList<>();
    private final Map<String, Map<String, Object>> surveyAnswers = new LinkedHashMap<>(); // "chats/7" -> answers
    private final Map<String, Map<String, Object>> ratings = new LinkedHashMap<>(); // "chats/7" -> rating

    public synchronized List<Email> emails() { return List.copyOf(emails); }

    /** Answers kept per communication ("chats/7"): survey_id, answers (question id -> answer), end_user_id. */
    public synchronized Map<String, Map<String, Object>> surveyAnswers() { return Map.copyOf(surveyAnswers); }

    /** Ratings kept per communication ("chats/7"): rating, feedback, end_user_id. */
    public synchronized Map<String, Map<String, Object>> ratings() { return Map.copyOf(ratings); }

    /** POST emails (multipart/form-data): text fields email, message, name, menu_id[, deflection_type]; files. */
    private Reply createEmail(Request req) {
        Map<String, String> fields = new LinkedHashMap<>();
        List<EmailFile> files = new ArrayList<>();
        for (Part part : Part.split(req.raw(), boundary(req))) {
            if (part.name() == null) throw new HttpError(400, "each part needs a name");
            if (part.filename() != null) files.add(new EmailFile(part.name(), part.filename(), part.contentType(), part.body()));
            else fields.put(part.name(), new String(part.body(), StandardCharsets.UTF_8));
        }
        String email = fields.get("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new HttpError(422, "email is not valid");
        if (fields.getOrDefault("message", "").isBlank()) throw new HttpError(422, "message is required");
        menuId(fields.get("menu_id"));
        synchronized (this) {
            Email stored = new Email(emails.size() + 1, req.claims().get("end_user_id").getAsInt(),
                    Collections.unmodifiableMap(fields), List.copyOf(files));
            emails.add(stored);
            return ok(map("id", stored.id()));
        }
    }

    /** GET {chats|calls|emails}/{id}/survey: the survey of the data file. */
    private Reply getSurvey(Request req) {
        communication(req);
        JsonObject survey = object(data, "survey");
        if (survey == null) throw new HttpError(404, "No survey is set");
        return ok(survey.deepCopy());
    }

    /** PUT {chats|calls|emails}/{id}/survey {"answers": {"<question id>": "<answer>"}}: kept once per communication. */
    private Reply answerSurvey(Request req) {
        String key = communication(req);
        JsonObject survey = object(data, "survey"), answers = object(req.json(), "answers");
        if (survey == null) throw new HttpError(404, "No survey is set");
        if (answers == null || answers.size() == 0) throw new HttpError(400, "answers must be a non-empty object");
        Map<String, JsonObject> questions = new HashMap<>();
        for (JsonElement q : survey.getAsJsonArray("questions")) questions.put(q.getAsJsonObject().get("id").getAsString(), q.getAsJsonObject());
        for (Map.Entry<String, JsonElement> a : answers.entrySet()) {
            JsonObject q = questions.get(a.getKey());
            if (q == null) throw new HttpError(422, "No question " + a.getKey());
            if (!validAnswer(q, a.getValue().getAsString())) throw new HttpError(422, "Answer to question " + a.getKey() + " is not valid");
        }
        for (JsonObject q : questions.values()) {
            if ("csat".equals(string(q, "type")) && !answers.has(q.get("id").getAsString())) throw new HttpError(422, "The csat question must be answered");
        }
        synchronized (this) {
            if (surveyAnswers.containsKey(key)) throw new HttpError(409, "This survey was already answered");
            surveyAnswers.put(key, Collections.unmodifiableMap(map("survey_id", survey.get("id").getAsInt(),
                    "answers", toMap(answers), "end_user_id", req.claims().get("end_user_id").getAsInt())));
        }
        return ok(map("id", survey.get("id").getAsInt()));
    }

    /** PUT {chats|calls|emails}/{id}/rating {"rating": 1-5, "feedback"}: one rating per communication. */
    private Reply rate(Request req) {
        String key = communication(req);
        JsonObject body = req.json();
        JsonElement rating = body.get("rating");
        if (rating == null || !rating.isJsonPrimitive() || !rating.getAsJsonPrimitive().isNumber()
                || rating.getAsDouble() != Math.rint(rating.getAsDouble()) || rating.getAsInt() < 1 || rating.getAsInt() > 5) {
            throw new HttpError(422, "rating must be a whole number from 1 to 5");
        }
        synchronized (this) {
            if (ratings.containsKey(key)) throw new HttpError(409, "This session was already rated");
            ratings.put(key, Collections.unmodifiableMap(map("rating", rating.getAsInt(), "feedback", string(body, "feedback"),
                    "end_user_id", req.claims().get("end_user_id").getAsInt())));
        }
        return ok(map("rating", rating.getAsInt()));
    }

    /** "chats/7" for a path {commType}/{commId}; 404 for another type or an id that is not a positive number. */
    private static String communication(Request req) {
        String type = req.param("commType"), id = req.param("commId");
        if (!Set.of("chats", "calls", "emails").contains(type) || !id.matches("[1-9][0-9]{0,9}")) {
            throw new HttpError(404, "Not found");
        }
        return type + "/" + id;
    }

    /** csat and star: 1-5; enumeration and scale: one of the valid_answers keys; free-form: any text. */
    private static boolean validAnswer(JsonObject question, String answer) {
        String type = string(question, "type");
        if ("csat".equals(type) || "star".equals(type)) return answer.matches("[1-5]");
        if ("enumeration".equals(type) || "scale".equals(type)) {
            for (JsonElement v : question.getAsJsonArray("valid_answers")) {
                if (answer.equals(string(v.getAsJsonObject(), "key"))) return true;
            }
            return false;
        }
        return !answer.isBlank();
    }

    /** The boundary of a multipart/form-data request; 415 for another body. */
    private static String boundary(Request req) {
        Matcher b = req.contentType() == null ? null
                : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(req.contentType());
        if (b == null || !req.contentType().startsWith("multipart/form-data") || !b.find()) {
            throw new HttpError(415, "multipart/form-data with a boundary is required");
        }
        return b.group(1);
    }

    /** One part of a multipart/form-data body. */
    record Part(String name, String filename, String contentType, byte[] body) {
        static List<Part> split(byte[] raw, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            List<Part> parts = new ArrayList<>();
            int start = indexOf(raw, delimiter, 0);
            if (start < 0) throw new HttpError(400, "multipart body without its boundary");
            while (true) {
                int from = start + delimiter.length;
                if (from + 1 < raw.length && raw[from] == '-' && raw[from + 1] == '-') return parts; // closing boundary
                from += 2; // CRLF after the boundary
                int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
                int next = indexOf(raw, delimiter, from);
                if (headersEnd < 0 || next < 0 || headersEnd > next) throw new HttpError(400, "malformed multipart body");
                String name = null, filename = null, type = null;
                for (String line : new String(raw, from, headersEnd - from, StandardCharsets.UTF_8).split("\r\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        name = attribute(line, "name");
                        filename = attribute(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        type = line.substring(line.indexOf(':') + 1).trim();
                    }
                }
                int bodyEnd = next - 2; // the CRLF before the next boundary
                parts.add(new Part(name, filename, type, Arrays.copyOfRange(raw, headersEnd + 4, Math.max(bodyEnd, headersEnd + 4))));
                start = next;
            }
        }

        private static String attribute(String header, String key) {
            Matcher m = Pattern.compile("(?:^|;)\\s*" + key + "=\"([^\"]*)\"").matcher(header.substring(header.indexOf(':') + 1));
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    // ---------------------------------------------------------------- smart actions

    // State of this block, guarded by this: the actions agents requested, by id, and what the SDK sent.
    private final Map<Integer, Map<String, Object>> smartActions = new LinkedHashMap<>();
    private final List<Map<String, Object>> preSessionResults = new ArrayList<>();
    private final List<Map<String, Object>> texts = new ArrayList<>();
    private final List<Map<String, Object>> verifications = new ArrayList<>();
    private final List<Map<String, Object>> cobrowseSessions = new ArrayList<>();
    private final List<Map<String, Object>> media = new ArrayList<>();
    private final Map<Integer, byte[]> mediaBytes = new HashMap<>();
    private int nextSmartActionId = 1, nextMediaId = 1;

    /**
     * The agent's side: asks the end user of chat or call {@code commId} ({@code commType} "chats" or "calls") for a
     * smart action ({@code type} as pushed: request_text, request_photo, request_video, request_screenshot,
     * request_verify, cobrowse) and returns the push data the host app hands to Ujet.canHandlePush.
     */
    public synchronized Map<String, String> requestSmartAction(String commType, int commId, String type, String message) {
        checkCommType(commType);
        int id = nextSmartActionId++;
        smartActions.put(id, map("id", id, "comm_type", commType, "comm_id", commId, "type", type, "message", message,
                "status", "requested", "requested_at", System.currentTimeMillis()));
        // comm_class is the SDK's name for the kind of communication: chat, or incoming_call for a call
        return Map.of("ujet_noti_type", type, "smart_action_id", String.valueOf(id),
                "comm_class", commType.equals("chats") ? "chat" : "incoming_call",
                "comm_id", String.valueOf(commId), "message", message);
    }

    /** A requested smart action: id, comm_type, comm_id, type, message, status (requested, notified, finished, canceled). */
    public synchronized Map<String, Object> smartAction(int id) {
        Map<String, Object> action = smartActions.get(id);
        return action == null ? null : new LinkedHashMap<>(action);
    }

    /** Pre-session results sent when a chat or call started: comm_type, comm_id and the smart_action object. */
    public synchronized List<Map<String, Object>> preSessionResults() { return List.copyOf(preSessionResults); }

    /** Texts the end user sent: comm_type, comm_id, text, smart_action_id. */
    public synchronized List<Map<String, Object>> texts() { return List.copyOf(texts); }

    /** Verification results: comm_type, comm_id, verified, smart_action_id. */
    public synchronized List<Map<String, Object>> verifications() { return List.copyOf(verifications); }

    /** Co-browse sessions the SDK reported: comm_type, comm_id, from, code, nonce. */
    public synchronized List<Map<String, Object>> cobrowseSessions() { return List.copyOf(cobrowseSessions); }

    /** Uploaded media: media_id, comm_type, comm_id, smart_action_id, filename, content_type, size. */
    public synchronized List<Map<String, Object>> media() { return List.copyOf(media); }

    /** The raw bytes of an uploaded file. */
    public synchronized byte[] mediaBytes(int mediaId) { return mediaBytes.get(mediaId); }

    /** PUT {commType}/{commId}/smart_actions/{id}/notified: the SDK received the push. */
    private Reply smartActionNotified(Request req) {
        synchronized (this) {
            Map<String, Object> action = findSmartAction(req);
            if ("requested".equals(action.get("status"))) action.put("status", "notified");
            action.put("notified_at", System.currentTimeMillis());
            return ok(new LinkedHashMap<>(action));
        }
    }

    /** PUT {commType}/{commId}/smart_actions/{id} {"status": ...}: the end user ended the action (e.g. canceled). */
    private Reply smartActionStatus(Request req) {
        String status = string(req.json(), "status");
        if (status == null || status.isEmpty()) throw new HttpError(400, "status is required");
        synchronized (this) {
            Map<String, Object> action = findSmartAction(req);
            action.put("status", status);
            return ok(new LinkedHashMap<>(action));
        }
    }

    /** POST {commType}/{commId}/pre_session_smart_action {"smart_action": {type, notified_at, ended_at, ..., status}}. */
    private Reply preSessionSmartAction(Request req) {
        checkCommType(req.param("commType"));
        JsonObject result = object(req.json(), "smart_action");
        if (result == null || string(result, "type") == null) throw new HttpError(400, "smart_action.type is required");
        synchronized (this) {
            Map<String, Object> entry = map("comm_type", req.param("commType"), "comm_id", commId(req), "smart_action", toMap(result));
            preSessionResults.add(entry);
            return ok(entry);
        }
    }

    /** POST {commType}/{commId}/text {"text", "smart_action_id"?}. */
    private Reply smartActionText(Request req) {
        checkCommType(req.param("commType"));
        JsonObject body = req.json();
        String text = string(body, "text");
        if (text == null || text.isBlank()) throw new HttpError(400, "text is required");
        synchronized (this) {
            Integer sid = finishSmartAction(req, body.get("smart_action_id"));
            Map<String, Object> entry = map("comm_type", req.param("commType"), "comm_id", commId(req), "text", text, "smart_action_id", sid);
            texts.add(entry);
            return ok(entry);
        }
    }

    /** POST {commType}/{commId}/verification {"smart_action_id"?, "verified"}. */
    private Reply smartActionVerification(Request req) {
        checkCommType(req.param("commType"));
        JsonObject body = req.json();
        boolean verified = body.has("verified") && !body.get("verified").isJsonNull() && body.get("verified").getAsBoolean();
        synchronized (this) {
            Integer sid = finishSmartAction(req, body.get("smart_action_id"));
            Map<String, Object> entry = map("comm_type", req.param("commType"), "comm_id", commId(req), "verified", verified, "smart_action_id", sid);
            verifications.add(entry);
            return ok(entry);
        }
    }

    /** POST {commType}/{commId}/cobrowse {"from", "code", "nonce"}: a co-browse session was created on the device. */
    private Reply cobrowseSession(Request req) {
        checkCommType(req.param("commType"));
        JsonObject body = req.json();
        String code = string(body, "code");
        if (code == null || code.isEmpty()) throw new HttpError(400, "code is required");
        synchronized (this) {
            if ("agent".equals(string(body, "from"))) { // the agent's request this session answers; a refused one stays so
                smartActions.values().stream().filter(a -> "cobrowse".equals(a.get("type")) && isFor(a, req)
                        && !List.of("finished", "canceled").contains(a.get("status"))).forEach(a -> a.put("status", "finished"));
            }
            Map<String, Object> entry = map("id", cobrowseSessions.size() + 1, "comm_type", req.param("commType"),
                    "comm_id", commId(req), "from", string(body, "from"), "code", code, "nonce", string(body, "nonce"));
            cobrowseSessions.add(entry);
            return ok(entry);
        }
    }

    /** POST {commType}/{commId}/media, multipart: the file part "media" and an optional "smart_action_id" field. */
    private Reply uploadMedia(Request req) {
        checkCommType(req.param("commType"));
        byte[] file = null;
        String filename = null, contentType = null, sidText = null;
        for (Part part : Part.split(req.raw(), boundary(req))) {
            if ("media".equals(part.name())) { file = part.body(); filename = part.filename(); contentType = part.contentType(); }
            else if ("smart_action_id".equals(part.name())) sidText = new String(part.body(), StandardCharsets.UTF_8);
        }
        if (file == null) throw new HttpError(400, "media file is required");
        synchronized (this) {
            Integer sid = finishSmartAction(req, sidText == null ? null : new JsonPrimitive(sidText.trim()));
            int id = nextMediaId++;
            Map<String, Object> entry = map("media_id", id, "comm_type", req.param("commType"), "comm_id", commId(req),
                    "smart_action_id", sid, "filename", filename, "content_type", contentType, "size", file.length);
            media.add(entry);
            mediaBytes.put(id, file);
            return ok(entry);
        }
    }

    private static void checkCommType(String commType) {
        if (!"chats".equals(commType) && !"calls".equals(commType)) throw new HttpError(404, "Not found");
    }

    private static int commId(Request req) {
        try {
            return Integer.parseInt(req.param("commId"));
        } catch (NumberFormatException e) {
            throw new HttpError(404, "Not found");
        }
    }

    private static boolean isFor(Map<String, Object> action, Request req) {
        return action.get("comm_type").equals(req.param("commType")) && action.get("comm_id").equals(commId(req));
    }

    /** The requested action of the path, which must belong to its chat or call. Caller holds the lock. */
    private Map<String, Object> findSmartAction(Request req) {
        checkCommType(req.param("commType"));
        Map<String, Object> action;
        try {
            action = smartActions.get(Integer.parseInt(req.param("smartActionId")));
        } catch (NumberFormatException e) {
            action = null;
        }
        if (action == null || !isFor(action, req)) throw new HttpError(404, "Smart action not found");
        return action;
    }

    /** Marks the action a result answers as finished; no id is a result the end user sent unasked. Caller holds the lock. */
    private Integer finishSmartAction(Request req, JsonElement id) {
        if (id == null || id.isJsonNull()) return null;
        int sid;
        try {
            sid = id.getAsInt();
        } catch (RuntimeException e) {
            throw new HttpError(400, "smart_action_id must be a number");
        }
        Map<String, Object> action = smartActions.get(sid);
        if (action == null || !isFor(action, req)) throw new HttpError(404, "Smart action not found");
        action.put("status", "finished");
        return sid;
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
        if (body != null && "ScheduledCall".equals(string(body, "type"))) return createScheduledCall(req);
        if (body == null || !body.has("menu_id") || body.get("menu_id").isJsonNull()) {
            throw new HttpError(400, "call.menu_id is required");
        }
        int menuId = menuId(body.get("menu_id").getAsString());
        String provider = string(body, "voip_provider"), voicemail = string(body, "voicemail_reason");
        if (provider != null && !VOIP_PROVIDERS.contains(provider)) throw new HttpError(422, "Unsupported VoIP provider");
        int endUserId = req.claims().get("end_user_id").getAsInt();
        synchronized (this) {
            for (JsonObject c : calls.values()) {
                if (c.get("end_user_id").getAsInt() == endUserId && !ENDED_CALL_STATUSES.contains(string(c, "status"))
                        && !"scheduled".equals(string(c, "status"))) {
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
        if (req.json().has("verifiable")) {
            call.addProperty("verifiable", req.json().get("verifiable").getAsBoolean());
            if (body == null) return ok(call.deepCopy());
        }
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

    private JsonObject newCall(int endUserId, int deviceId, Integer menuId, String type, String status, String lang) {
        JsonObject menu = menuId == null ? null : findMenu(data.getAsJsonArray("menus"), m -> m.get("id").getAsInt() == menuId);
        JsonObject call = new JsonObject();
        int id = nextCallId++;
        call.addProperty("id", id);
        call.addProperty("type", type);
        call.addProperty("status", status);
        call.addProperty("menu_id", menuId);
        call.addProperty("lang", language(lang));
        call.addProperty("menu_name", menu == null ? null : string(localize(menu, language(lang)), "name"));
        call.addProperty("menu_path", menuId == null ? null : menuPath(menuId, language(lang)));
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

    /** "y-M-d H:m Z", one of the forms the SDK's time parser reads; the picker shows it as it is. */
    private static final java.time.format.DateTimeFormatter SLOT_FORMAT =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm Z", Locale.ENGLISH);
    /** The SDK's server time format, e.g. 2015-07-23T14:18:38.409+0000. */
    private static final java.time.format.DateTimeFormatter SERVER_TIME_FORMAT =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
    private static final int SLOT_MINUTES = 30, SLOT_COUNT = 8;

    /** The agent's side: an agent takes the open call; it is connected, with the agent on it. */
    public synchronized void agentConnectsCall(int callId, String agentName) {
        JsonObject call = openCall(callId);
        addAgent(call, agentName, "connected");
        call.addProperty("status", "connected");
        call.addProperty("connected_at", serverTime(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
    }

    /** The agent's side: the agent hangs up; the call is finished. */
    public synchronized void agentFinishesCall(int callId) { endCall(openCall(callId), "finished"); }

    private JsonObject openCall(int callId) {
        JsonObject call = calls.get(callId);
        if (call == null) throw new IllegalArgumentException("no call " + callId);
        if (ENDED_CALL_STATUSES.contains(string(call, "status"))) throw new IllegalStateException("call " + callId + " has ended");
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
        synchronized (this) {
            JsonObject call = newCall(endUserId(req), req.claims().get("device_id").getAsInt(), menuId, "InAppIvrCall",
                    "queued", string(body, "lang"));
            call.addProperty("phone_number", phone);
            return ok(call.deepCopy());
        }
    }

    /**
     * POST calls {phone_number, call: {type: ScheduledCall, menu_id, lang, scheduled_at, recording_permission}}: a call
     * at one of the menu's free time slots; answers the call, status "scheduled".
     */
    private Reply createScheduledCall(Request req) {
        JsonObject body = req.json(), call = object(body, "call");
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
            JsonObject created = newCall(endUserId(req), req.claims().get("device_id").getAsInt(), menuId,
                    "ScheduledCall", "scheduled", string(call, "lang"));
            created.addProperty("phone_number", phone);
            created.addProperty("scheduled_at", serverTime(at.withZoneSameInstant(java.time.ZoneOffset.UTC)));
            created.addProperty("recording_permission", string(call, "recording_permission"));
            return ok(created.deepCopy());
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

    /** The next SLOT_COUNT slot starts, on the half hour from an hour ahead, less the end user's open scheduled calls. */
    private List<java.time.Instant> freeSlots(int menuId, int endUserId) {
        Set<java.time.Instant> booked = new HashSet<>();
        for (JsonObject c : calls.values()) {
            if ("ScheduledCall".equals(string(c, "type")) && "scheduled".equals(string(c, "status"))
                    && c.get("end_user_id").getAsInt() == endUserId && c.get("menu_id").getAsInt() == menuId) {
                booked.add(java.time.ZonedDateTime.parse(string(c, "scheduled_at"), SERVER_TIME_FORMAT).toInstant());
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
        if (afterHours()) throw new HttpError(409, afterHoursMessage(string(chat, "lang")));
        int menuId = menuId(chat.get("menu_id").getAsString());
        JsonObject menu = findMenu(data.getAsJsonArray("menus"), m -> m.get("id").getAsInt() == menuId);
        JsonObject channel = object(object(menu, "channels"), "chat");
        if (channel == null || !channel.has("enabled") || !channel.get("enabled").getAsBoolean()) {
            throw new HttpError(422, "Chat is not available for this menu");
        }
        String sid = "CH" + HexFormat.of().formatHex(randomBytes(16));
        synchronized (this) {
            int id = nextChatId++;
            String lang = language(string(chat, "lang"));
            Map<String, Object> c = map("id", id, "status", "queued", "status_text", null, "menu_id", menuId,
                    "menu_name", string(localize(menu, lang), "name"), "menu_path", menuPath(menuId, lang), "lang", lang, "channel_sid", sid, "provider_type", "twilio_conversations",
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

    // ---------------------------------------------------------------- web forms

    // Forms the agents sent, by the signature the server gave each (guarded by this): chat_id, smart_action_id,
    // external_form_id, name, title, verified_uris.
    private final Map<String, Map<String, Object>> forms = new LinkedHashMap<>();
    private int nextFormActionId = 1;

    /** Forms sent into chats: signature, chat_id, smart_action_id, external_form_id, name, title, verified_uris. */
    public synchronized List<Map<String, Object>> forms() { return List.copyOf(forms.values()); }

    /**
     * POST agent/chats/{chatId}/forms {"external_form_id", "name", "title", "subtitle"}: the chat's agent sends a web
     * form; the server gives it a smart action id and a signature, which the SDK hands on to the host with the form.
     */
    private synchronized Reply agentForm(Request req) {
        Map<String, Object> chat = assignedChat(req.param("chatId"));
        JsonObject body = req.json();
        if (string(body, "external_form_id") == null) throw new HttpError(400, "external_form_id is required");
        int actionId = nextFormActionId++;
        String signature = HexFormat.of().formatHex(randomBytes(16));
        Map<String, Object> form = map("external_form_id", string(body, "external_form_id"), "name", string(body, "name"),
                "title", string(body, "title"), "subtitle", string(body, "subtitle"), "smart_action_id", actionId);
        forms.put(signature, map("signature", signature, "chat_id", chat.get("id"), "smart_action_id", actionId,
                "external_form_id", form.get("external_form_id"), "name", form.get("name"), "title", form.get("title"),
                "verified_uris", new ArrayList<String>()));
        return ok(addMessage(conversations.get((String) chat.get("channel_sid")), agentIdentity(chat),
                GSON.toJson(map("type", "form", "local_id", actionId, "signature", signature, "form", form))));
    }

    /**
     * POST forms/verify, the host's form event {smart_action_id, external_form_id, signature, data: {uri}}: 200 when
     * the signature is one the server gave a form of the end user's running chat with that smart action and external
     * form id, and the uri is an http(s) address; 422 otherwise.
     */
    @SuppressWarnings("unchecked")
    private synchronized Reply verifyForm(Request req) {
        JsonObject event = req.json();
        Map<String, Object> form = string(event, "signature") == null ? null : forms.get(string(event, "signature"));
        if (form == null) throw new HttpError(422, "Unknown form signature");
        Map<String, Object> chat = ownChat(req, String.valueOf(form.get("chat_id")));
        JsonObject data = object(event, "data");
        String uri = data == null ? null : string(data, "uri");
        if (isOver(chat) || !event.has("smart_action_id") || event.get("smart_action_id").getAsInt() != (int) form.get("smart_action_id")
                || !form.get("external_form_id").equals(string(event, "external_form_id"))
                || uri == null || !uri.matches("https?://.+")) {
            throw new HttpError(422, "The form event does not match its form");
        }
        ((List<String>) form.get("verified_uris")).add(uri);
        return ok(map("verified", true, "uri", uri));
    }

    // ---------------------------------------------------------------- chat history, transcripts, check-in, after-hours

    /** A reply body sent as it is (a file), with its Content-Type. */
    record RawBody(String contentType, byte[] bytes) { }

    // Transcripts the end users asked for, by id (guarded by this): id, chat_id, end_user_id, status.
    private final Map<Integer, Map<String, Object>> transcripts = new LinkedHashMap<>();
    // Check-in answers the end users posted (guarded by this): chat_id, action, status after it.
    private final List<Map<String, Object>> checkInAnswers = new ArrayList<>();
    private int nextTranscriptId = 1;

    /** Check-in answers the end users posted: chat_id, action, check_in_status. */
    public synchronized List<Map<String, Object>> checkInAnswers() { return List.copyOf(checkInAnswers); }

    /** Transcripts asked for: id, chat_id, end_user_id, status, downloads. */
    public synchronized List<Map<String, Object>> transcripts() { return List.copyOf(transcripts.values()); }

    /**
     * GET chats/{chatId}/history?offset=&page_size=: the end user's chats up to this one, newest first (offset 0 is this
     * chat), one page of them oldest first, each with its members' messages as entries; next_offset is null on the last page.
     */
    private synchronized Reply chatHistory(Request req) {
        Map<String, Object> current = ownChat(req);
        int offset = req.query("offset") == null ? 1 : Integer.parseInt(req.query("offset"));
        int size = req.query("page_size") == null ? 20 : Integer.parseInt(req.query("page_size"));
        if (offset < 0 || size <= 0) throw new HttpError(422, "offset and page_size must be positive");
        List<Map<String, Object>> own = new ArrayList<>();
        for (Map<String, Object> c : chats.values()) {
            if (c.get("end_user_id").equals(current.get("end_user_id")) && (int) c.get("id") <= (int) current.get("id")) own.add(0, c);
        }
        List<Map<String, Object>> page = new ArrayList<>();
        for (Map<String, Object> c : own.subList(Math.min(offset, own.size()), Math.min(offset + size, own.size()))) {
            page.add(0, interaction(c));
        }
        return ok(map("chats", page, "pagination", map("next_offset", offset + size < own.size() ? offset + size : null)));
    }

    /** A chat as a history interaction: what its members said, each entry with its sender, time (epoch s) and content. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> interaction(Map<String, Object> chat) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Map<String, Object> m : messagesOf(conversations.get((String) chat.get("channel_sid")))) {
            Map<String, Object> content;
            try {
                content = GSON.fromJson((String) m.get("body"), MAP_TYPE);
            } catch (JsonParseException e) {
                continue;
            }
            if (content == null || "noti".equals(content.get("type"))) continue; // events, not what was said
            content.remove("local_id"); // the sending device's own numbering
            String author = (String) m.get("author");
            boolean endUser = author.startsWith("end_user_");
            Map<String, Object> agent = (Map<String, Object>) chat.get("agent");
            entries.add(map("sender", endUser ? "end_user" : author, "timestamp", epochSeconds((String) m.get("date_created")),
                    "content", content, "user_data", endUser || agent == null ? null
                            : map("id", agent.get("id"), "name", agent.get("name"), "avatar_url", agent.get("avatar_url"))));
        }
        return map("comm_type", "chat", "comm_id", chat.get("id"), "transcript_version", "1",
                "assigned_at", chat.get("assigned_at"), "timezone", "UTC", "entries", entries);
    }

    private static long epochSeconds(String iso) {
        return java.time.Instant.parse(iso).getEpochSecond();
    }

    /** POST chats/{chatId}/generate_transcript_pdf: a transcript of the chat is made; {status: initiated, chat_transcript_id}. */
    private synchronized Reply generateTranscript(Request req) {
        Map<String, Object> chat = ownChat(req);
        int id = nextTranscriptId++;
        long count = transcripts.values().stream().filter(t -> t.get("chat_id").equals(chat.get("id"))).count() + 1;
        transcripts.put(id, map("id", id, "chat_id", chat.get("id"), "end_user_id", chat.get("end_user_id"),
                "status", "initiated", "downloads", 0));
        return ok(map("status", "initiated", "chat_transcript_id", id, "chat_id", chat.get("id"),
                "transcript_requested_count", count, "failed_reason", null));
    }

    /** GET chat_transcript_pdfs/{transcriptId}/download_transcript: the end user's transcript, a PDF of the chat's messages. */
    private synchronized Reply downloadTranscript(Request req) {
        Map<String, Object> transcript = null;
        try { transcript = transcripts.get(Integer.parseInt(req.param("transcriptId"))); } catch (NumberFormatException ignored) { /* below */ }
        if (transcript == null || !transcript.get("end_user_id").equals(req.claims().get("end_user_id").getAsInt())) {
            throw new HttpError(404, "Transcript not found: " + req.param("transcriptId"));
        }
        Map<String, Object> chat = chat(String.valueOf(transcript.get("chat_id")));
        List<String> lines = new ArrayList<>(List.of(companyName + " - chat " + chat.get("id")));
        for (Object e : (List<?>) interaction(chat).get("entries")) {
            Map<?, ?> entry = (Map<?, ?>) e;
            Object text = ((Map<?, ?>) entry.get("content")).get("content");
            lines.add(entry.get("sender") + ": " + (text == null ? "[" + ((Map<?, ?>) entry.get("content")).get("type") + "]" : text));
        }
        transcript.put("status", "finished");
        transcript.put("downloads", (int) transcript.get("downloads") + 1);
        return new Reply(200, new RawBody("application/pdf", pdf(lines)));
    }

    /** A one-page PDF (Helvetica) with one line of text each. */
    private static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL");
        for (String line : lines) {
            String ascii = line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            text.append(" (").append(ascii).append(") '");
        }
        text.append(" ET");
        List<String> objects = List.of("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) out.append(String.format("%010d 00000 n \n", o));
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * POST chats/{chatId}/check_in/{action}: the end user's answer to a check-in. confirm (to a requested check-in) and exit
     * (which ends the chat) answer {chat_id, check_in_status, check_in_at}; rejoin (after a timed-out one) queues the chat
     * again, or answers 409 with the after-hours message while the company is after hours.
     */
    private synchronized Reply checkIn(Request req) {
        Map<String, Object> chat = ownChat(req);
        String action = req.param("action"), status = (String) chat.get("check_in_status");
        switch (action) {
            case "confirm" -> {
                if (!"requested".equals(status)) throw new HttpError(422, "No check-in is requested");
                chat.put("check_in_status", "confirmed");
            }
            case "exit" -> {
                if (status == null) throw new HttpError(422, "No check-in in this chat");
                chat.put("check_in_status", "exited");
                if (!isOver(chat)) chat.putAll(map("status", "finished", "ended_by", "end_user"));
            }
            case "rejoin" -> {
                if (!"timed_out".equals(status)) throw new HttpError(422, "The check-in has not timed out");
                if (afterHours()) throw new HttpError(409, afterHoursMessage((String) chat.get("lang")));
                chat.putAll(map("check_in_status", null, "status", "queued", "agent_id", null, "agent", null));
            }
            default -> throw new HttpError(404, "Unknown check-in action: " + action);
        }
        String at = java.time.Instant.now().toString();
        chat.put("check_in_at", at);
        checkInAnswers.add(map("chat_id", chat.get("id"), "action", action, "check_in_status", chat.get("check_in_status")));
        return ok(map("chat_id", chat.get("id"), "check_in_status", chat.get("check_in_status"), "check_in_at", at));
    }

    /**
     * POST agent/chats/{chatId}/check_in/{event}: the queue asks the end user of a queued chat to check in (request) or
     * gives up waiting for the answer (time_out); the chat's members are told in the conversation.
     */
    private synchronized Reply agentCheckIn(Request req) {
        Map<String, Object> chat = chat(req.param("chatId"));
        if (!"queued".equals(chat.get("status"))) throw new HttpError(422, "Only a queued chat is checked in");
        String event = req.param("event");
        if (event.equals("request")) chat.put("check_in_status", "requested");
        else if (event.equals("time_out") && "requested".equals(chat.get("check_in_status"))) chat.put("check_in_status", "timed_out");
        else throw new HttpError(422, "Cannot " + event + " a check-in that is " + chat.get("check_in_status"));
        addMessage(conversations.get((String) chat.get("channel_sid")), "system", GSON.toJson(event.equals("request")
                ? map("type", "noti", "event", "checkInRequired", "reason", "idle") : map("type", "noti", "event", "checkInTimedOut")));
        return ok(new LinkedHashMap<>(chat));
    }

    /** POST agent/after_hours {"enabled"}: the desk closes (or opens); the company's after_hours setting follows. */
    private synchronized Reply agentAfterHours(Request req) {
        JsonObject body = req.json(), company = data.getAsJsonObject("company");
        if (!body.has("enabled")) throw new HttpError(400, "enabled is required");
        if (object(company, "after_hours") == null) company.add("after_hours", new JsonObject());
        company.getAsJsonObject("after_hours").addProperty("enabled", body.get("enabled").getAsBoolean());
        return ok(company.get("after_hours").deepCopy());
    }

    /** Whether the company is after hours (its after_hours setting). */
    private boolean afterHours() {
        JsonObject setting = object(data.getAsJsonObject("company"), "after_hours");
        return setting != null && setting.has("enabled") && setting.get("enabled").getAsBoolean();
    }

    /** The after-hours message of the audible messages, in the chat's language. */
    private String afterHoursMessage(String lang) {
        JsonObject message = object(object(object(data, "audible_messages"), language(lang)), "after_hours.message");
        return message == null ? "We are closed." : string(message, "text");
    }

    // ---------------------------------------------------------------- chat media and virtual-agent messages

    // Server messages by id (guarded by this): id, chat_id, content (the chat message's JSON text). Files go to the
    // uploaded media (media, mediaBytes) with the end user's own uploads.
    private final Map<Integer, Map<String, Object>> serverMessages = new LinkedHashMap<>();
    private int nextServerMessageId = 1;

    /** A file answered as its raw bytes, named in the X-File-Name header, under which the SDK saves it. */
    record FileBody(String fileName, String contentType, byte[] bytes) { }

    /**
     * POST agent/chats/{chatId}/media, multipart: the file part "media" and an optional "title" field. The chat's agent
     * sends a photo (image/*), video (video/*), audio or other document: the file is kept with the uploaded media and
     * the agent's message {type, media_id, title} goes into the conversation, from which the SDK fetches the file.
     */
    private Reply agentMedia(Request req) {
        byte[] file = null;
        String filename = null, contentType = null, title = null;
        for (Part part : Part.split(req.raw(), boundary(req))) {
            if ("media".equals(part.name())) { file = part.body(); filename = part.filename(); contentType = part.contentType(); }
            else if ("title".equals(part.name())) title = new String(part.body(), StandardCharsets.UTF_8);
        }
        if (file == null) throw new HttpError(400, "media file is required");
        String type = contentType == null ? "document" : contentType.startsWith("image/") ? "photo"
                : contentType.startsWith("video/") ? "video" : contentType.startsWith("audio/") ? "audio" : "document";
        synchronized (this) {
            Map<String, Object> chat = assignedChat(req.param("chatId"));
            int id = nextMediaId++;
            media.add(map("media_id", id, "comm_type", "chats", "comm_id", chat.get("id"), "smart_action_id", null,
                    "filename", filename, "content_type", contentType, "size", file.length));
            mediaBytes.put(id, file);
            Map<String, Object> message = map("type", type, "media_id", id);
            if (title != null) message.put("title", title);
            return ok(addMessage(conversations.get((String) chat.get("channel_sid")), agentIdentity(chat), GSON.toJson(message)));
        }
    }

    /** GET chats/{chatId}/media/{mediaId}: a file of the end user's chat, as its bytes (X-File-Name: its name). */
    private synchronized Reply chatMedia(Request req) {
        Map<String, Object> chat = ownChat(req);
        for (Map<String, Object> entry : media) {
            if (String.valueOf(entry.get("media_id")).equals(req.param("mediaId")) && "chats".equals(entry.get("comm_type"))
                    && entry.get("comm_id").equals(chat.get("id"))) {
                int id = (int) entry.get("media_id");
                String name = entry.get("filename") != null ? (String) entry.get("filename") : "media-" + id;
                String type = entry.get("content_type") != null ? (String) entry.get("content_type") : "application/octet-stream";
                return ok(new FileBody(name, type, mediaBytes.get(id)));
            }
        }
        throw new HttpError(404, "Media not found: " + req.param("mediaId"));
    }

    /**
     * POST agent/chats/{chatId}/virtual_agent/messages, a chat message object (text, sticky_button and inline_button
     * quick replies, content_card, ...): the chat's virtual agent sends it as a server message. The conversation gets
     * {"type": "server_message", "message_id"} from the identity virtual_agent_{chatId}; the SDK fetches the message.
     */
    private synchronized Reply virtualAgentMessage(Request req) {
        Map<String, Object> chat = chat(req.param("chatId"));
        if (isOver(chat)) throw new HttpError(422, "The chat has ended");
        JsonObject content = req.json();
        if (string(content, "type") == null) throw new HttpError(400, "type is required");
        int id = nextServerMessageId++;
        serverMessages.put(id, map("id", id, "chat_id", chat.get("id"), "content", GSON.toJson(content)));
        return ok(addMessage(conversations.get((String) chat.get("channel_sid")), "virtual_agent_" + chat.get("id"),
                GSON.toJson(map("type", "server_message", "message_id", id))));
    }

    /** GET chats/{chatId}/messages/{messageId}: a server message of the end user's chat, {id, content (JSON text)}. */
    private synchronized Reply serverMessage(Request req) {
        Map<String, Object> chat = ownChat(req);
        Map<String, Object> message = null;
        try { message = serverMessages.get(Integer.parseInt(req.param("messageId"))); } catch (NumberFormatException ignored) { /* below */ }
        if (message == null || !message.get("chat_id").equals(chat.get("id"))) {
            throw new HttpError(404, "Message not found: " + req.param("messageId"));
        }
        return ok(new LinkedHashMap<>(message));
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
        if (reply.body() instanceof FileBody file) {
            ex.getResponseHeaders().set("Content-Type", file.contentType());
            ex.getResponseHeaders().set("X-File-Name", file.fileName());
            ex.sendResponseHeaders(reply.status(), file.bytes().length);
            try (OutputStream out = ex.getResponseBody()) { out.write(file.bytes()); }
            return;
        }
        boolean raw = reply.body() instanceof RawBody;
        byte[] bytes = raw ? ((RawBody) reply.body()).bytes() : GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", raw ? ((RawBody) reply.body()).contentType() : "application/json; charset=UTF-8");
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
                byte[] raw = ex.getRequestBody().readAllBytes();
                return route.handler().handle(new Request(method, path, params,
                        parseQuery(ex.getRequestURI().getRawQuery()), new String(raw, StandardCharsets.UTF_8), claims,
                        raw, ex.getRequestHeaders().getFirst("Content-Type")));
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
