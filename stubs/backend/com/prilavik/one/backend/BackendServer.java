// Stand-in for the company server, used by the start command and the tests. It runs on the loopback
// interface, holds its state in memory seeded from backend-data.json (beside this file, read from the
// class path or from a given file) and computes every answer from that state and the request; what is
// posted is stored and read back. It also serves the web sign-in page in the role of the identity
// provider. API paths are accepted under each of the app's prefixes: /api/v2/, /api/ and /2013-01/.
package com.prilavik.one.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    private static final String[] API_PREFIXES = {"api/v2/", "api/", "2013-01/"};
    private static final String DATA_RESOURCE = "backend-data.json";
    private static final String DATA_SOURCE_PATH = "stubs/backend/com/prilavik/one/backend/" + DATA_RESOURCE;
    private static volatile boolean logRequests;

    /** One sign-in: an access token and its refresh id, both bound to one user. */
    private record Session(Map<String, Object> user, String accessToken, String refreshId, long expiresAtMillis) {}

    /** A computed answer. */
    private record Answer(int status, String type, String body) {}

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Object> tenant;
    private final List<Map<String, Object>> users;
    private final List<Map<String, Object>> terms;
    private final long tokenLifetimeSeconds;
    private final long contentAccessSeconds;
    private final Map<String, Session> byAccessToken = new HashMap<>();
    private final Map<String, Session> byRefreshId = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final MicroStore microStore;
    private final ModelStore modelStore;
    private final MediaRoutes media;
    private final CardStore cardStore;

    @SuppressWarnings("unchecked")
    private BackendServer(int port, String dataText) throws IOException {
        Map<String, Object> data = Json.parseObject(dataText);
        tenant = (Map<String, Object>) data.get("Tenant");
        users = (List<Map<String, Object>>) data.get("Users");
        terms = (List<Map<String, Object>>) data.get("Terms");
        notifications = new ArrayList<>((List<Map<String, Object>>) data.getOrDefault("Notifications", List.of()));
        Map<String, Object> tokens = (Map<String, Object>) data.getOrDefault("Tokens", Map.of());
        tokenLifetimeSeconds = ((Number) tokens.getOrDefault("LifetimeSeconds", 3600L)).longValue();
        contentAccessSeconds = ((Number) tokens.getOrDefault("ContentAccessAllowedFor", 86400L)).longValue();
        microStore = new MicroStore(data);
        profiles = new Profiles(data);
        chats = new Chats(data);
        modelStore = new ModelStore(data);
        settings = new Settings(data);
        media = new MediaRoutes(data);
        cardStore = new CardStore(data);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the loopback interface; port 0 takes a free port. Data: see {@link #start(int, Path)}. */
    public static BackendServer start(int port) {
        return start(port, null);
    }

    /**
     * Starts with the data read from dataFile, or when that is null from the file named by the system
     * property prilavik.backend.data, else backend-data.json on the class path beside this class, else
     * stubs/backend/.../backend-data.json under the working directory.
     */
    public static BackendServer start(int port, Path dataFile) {
        try {
            return new BackendServer(port, readData(dataFile));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String readData(Path file) throws IOException {
        String property = System.getProperty("prilavik.backend.data");
        if (file == null && property != null) file = Path.of(property);
        if (file != null) return Files.readString(file);
        try (InputStream in = BackendServer.class.getResourceAsStream(DATA_RESOURCE)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path source = Path.of(DATA_SOURCE_PATH);
        if (Files.exists(source)) return Files.readString(source);
        throw new FileNotFoundException(DATA_RESOURCE + " is neither on the class path nor at " + source.toAbsolutePath());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** For example http://127.0.0.1:8089/ (the app appends "/api/v2/..."; doubled slashes are accepted). */
    public String baseUrl() {
        InetAddress a = server.getAddress().getAddress();
        String host = a instanceof Inet6Address ? "[" + a.getHostAddress() + "]" : a.getHostAddress();
        return "http://" + host + ":" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Usage: BackendServer [port (default 8089, 0 = free)] [data file]. Runs until killed. */
    public static void main(String[] args) {
        logRequests = true;
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        BackendServer s = start(port, args.length > 1 ? Path.of(args[1]) : null);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
        System.out.flush();
    }

    // ---- request plumbing ----

    /** One incoming request: method, path without leading/trailing slashes, query, headers, body. */
    private static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final HttpExchange ex;
        final byte[] rawBody;
        final String body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            // From the raw target: URI would read "//api/v2/..." (a base URL ending in "/") as a host.
            String raw = ex.getRequestURI().toString();
            int qm = raw.indexOf('?');
            String rawPath = (qm < 0 ? raw : raw.substring(0, qm)).replaceAll("/+", "/");
            path = URI.create(rawPath).getPath().trim().replaceAll("^/|/$", "");
            query = parseForm(qm < 0 ? null : raw.substring(qm + 1));
            rawBody = ex.getRequestBody().readAllBytes();
            body = new String(rawBody, StandardCharsets.UTF_8);
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        /** The body's fields, from a JSON object or a urlencoded form. */
        Map<String, String> fields() {
            Map<String, String> out = new HashMap<>();
            if (body.trim().startsWith("{")) {
                Json.parseObject(body).forEach((k, v) -> out.put(k, v == null ? null : String.valueOf(v)));
                return out;
            }
            return parseForm(body);
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        // Media answer bytes; doubled slashes (a base URL ending in "/") are accepted here too.
        if (ex.getRequestURI().toString().replaceAll("/+", "/").startsWith("/media/")) {
            media.handle(ex);
            return;
        }
        Answer a;
        try {
            a = route(new Req(ex));
        } catch (RuntimeException e) {
            e.printStackTrace();
            a = new Answer(e instanceof IllegalArgumentException ? 400 : 500, "text/plain", String.valueOf(e));
        }
        if (logRequests) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + a.status);
        // An address of the data that starts with "~/" is on this server: answered with the address the request came to.
        String host = ex.getRequestHeaders().getFirst("Host");
        String body = a.type.equals("application/json") ? a.body.replace("\"~/", "\"" + (host == null ? baseUrl() : "http://" + host + "/")) : a.body;
        byte[] bytes = body.getBytes(a.type.startsWith("image/") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        if (a.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        if (bytes.length > 0) ex.getResponseHeaders().set("Content-Type", a.type + "; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(a.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private static Answer json(int status, Object value) {
        return new Answer(status, "application/json", Json.write(value));
    }

    private static Answer html(String page) {
        return new Answer(200, "text/html", page);
    }

    /** An answer without a body (so the app sees no JSON it could misread as data). */
    private static Answer empty(int status) {
        return new Answer(status, "text/plain", "");
    }

    // ---- routes ----

    private Answer route(Req q) {
        if (q.path.equals("account/signin") || q.path.equals("account/signin/token")) return signIn(q);
        if (q.path.equals("account/changepassword")) return settings.changePassword(q);
        if (q.path.startsWith("twilio/v1/")) return chats.cloud(q);

        String api = null;
        for (String prefix : API_PREFIXES) {
            if ((q.path + "/").startsWith(prefix)) {
                api = q.path.substring(Math.min(prefix.length(), q.path.length()));
                break;
            }
        }
        if (api == null) return empty(404);
        if (q.method.equals("POST") && api.equals("token/refresh")) return refresh(q);

        Session s = session(q);
        if (s == null) return empty(401);
        // A known but expired token: the app's HttpHelper answers 511 by refreshing the token.
        if (System.currentTimeMillis() > s.expiresAtMillis) return empty(511);

        if (q.method.equals("GET") && api.equals("app/startup")) return json(200, startup(s.user));
        if (q.method.equals("GET") && api.equals("terms/current")) return json(200, currentTerms(language(q)));
        if (q.method.equals("POST") && api.startsWith("terms/accept/")) return acceptTerms(s.user, api.substring(13));
        // micro area: app catalogue and micro-app definitions
        Answer micro = microStore.route(q, api);
        if (micro != null) return micro;
        Answer profileAnswer = profiles.route(q, api, s.user);
        if (profileAnswer != null) return profileAnswer;
        Answer chatAnswer = chats.route(q, api, s.user);
        if (chatAnswer != null) return chatAnswer;
        // settings area: push subscriptions, endpoint/forUser, credential/setcredentials and credential/{name}
        Answer settingsAnswer = settings.route(q, api, s.user);
        if (settingsAnswer != null) return settingsAnswer;
        // main area: card streams, card definitions, dismissals and card methods
        Answer card = cardStore.route(q, api);
        if (card != null) return card;
        // model area: execute/method, badging/clientmetric, credential/setcredentials
        Answer model = modelStore.route(s.user, q, api);
        if (model != null) return model;
        Answer notify = notifyRoute(s.user, q, api);
        if (notify != null) return notify;
        // media area: video/token, video/progress, social/post, social/PostMultipart, social/posts
        Answer mediaAnswer = media.route(s, q, api);
        if (mediaAnswer != null) return mediaAnswer;
        return empty(404);
    }

    private synchronized Session session(Req q) {
        String auth = q.header("Authorization");
        if (!auth.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return byAccessToken.get(auth.substring(7).trim());
    }

    /** GET shows the sign-in form; POST checks the password and hands over the token. */
    private Answer signIn(Req q) {
        boolean asJson = q.path.endsWith("/token") || "json".equalsIgnoreCase(q.query.get("format"))
                || q.header("Accept").contains("application/json");
        if (q.method.equals("GET")) {
            if (q.path.endsWith("/token")) return empty(405);
            String id = q.query.getOrDefault("id", "");
            return html(signInPage(id.contains("@") ? id : "", null));
        }
        if (!q.method.equals("POST")) return empty(405);
        Map<String, String> f = q.fields();
        String name = firstNonBlank(f.get("username"), f.get("Email"), f.get("email"));
        String password = f.getOrDefault("password", "");
        Map<String, Object> user = findUser(name);
        if (user == null || !password.equals(user.get("Password"))) {
            if (asJson) return json(401, Map.of("error", "The user name or password is incorrect.", "statusCode", 401));
            return html(signInPage(name, "The user name or password is incorrect."));
        }
        Map<String, Object> token = issueToken(user);
        return asJson ? json(200, token) : html(signedInPage(user, token));
    }

    /** POST token/refresh {refreshTokenId, accessToken}: a new token for a known refresh id, else 401. */
    private synchronized Answer refresh(Req q) {
        Map<String, String> f = q.fields();
        Session old = byRefreshId.get(String.valueOf(f.get("refreshTokenId")));
        String access = f.get("accessToken");
        if (old == null || (access != null && !access.equals(old.accessToken))) return empty(401);
        byRefreshId.remove(old.refreshId);
        byAccessToken.remove(old.accessToken);
        return json(200, issueToken(old.user));
    }

    /** The token JSON SecurityToken.parseToken reads; expires is in epoch seconds. */
    private synchronized Map<String, Object> issueToken(Map<String, Object> user) {
        HexFormat hex = HexFormat.of();
        byte[] a = new byte[24];
        byte[] r = new byte[24];
        random.nextBytes(a);
        random.nextBytes(r);
        Session s = new Session(user, hex.formatHex(a), hex.formatHex(r),
                System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
        byAccessToken.put(s.accessToken, s);
        byRefreshId.put(s.refreshId, s);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("securityToken", s.accessToken);
        t.put("tokenType", "Bearer");
        t.put("refreshTokenId", s.refreshId);
        t.put("expires", s.expiresAtMillis / 1000);
        t.put("contentAccessAllowedFor", String.valueOf(contentAccessSeconds));
        t.put("changePasswordAllowed", Boolean.TRUE.equals(user.get("ChangePasswordAllowed")));
        return t;
    }

    /** GET app/startup: the tenant settings, RequireTerms for this user, and UserInfo. */
    private synchronized Map<String, Object> startup(Map<String, Object> user) {
        Map<String, Object> out = new LinkedHashMap<>(tenant);
        boolean tenantRequiresTerms = Boolean.TRUE.equals(tenant.get("RequireTerms"));
        out.put("RequireTerms", tenantRequiresTerms && acceptedTerms(user) < currentTermsVersion());
        Map<String, Object> info = new LinkedHashMap<>();
        for (String key : List.of("OneUserId", "FirstName", "LastName", "FullName", "Email", "ImageUrl", "CompanyName")) {
            if (user.get(key) != null) info.put(key, user.get(key));
        }
        out.put("UserInfo", info);
        return out;
    }

    /** GET terms/current: {Version, Content, Language} in the asked language, else the first listed. */
    private Map<String, Object> currentTerms(String language) {
        long version = currentTermsVersion();
        Map<String, Object> chosen = null;
        for (Map<String, Object> t : terms) {
            if (((Number) t.get("Version")).longValue() != version) continue;
            if (chosen == null || String.valueOf(t.get("Language")).equalsIgnoreCase(language)) chosen = t;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Version", version);
        out.put("Content", chosen == null ? "" : chosen.get("Content"));
        out.put("Language", chosen == null ? language : chosen.get("Language"));
        return out;
    }

    /** POST terms/accept/{version}?language=..: records the acceptance on the user. */
    private synchronized Answer acceptTerms(Map<String, Object> user, String versionText) {
        long version;
        try {
            version = Long.parseLong(versionText.trim());
        } catch (NumberFormatException e) {
            return empty(400);
        }
        boolean known = terms.stream().anyMatch(t -> ((Number) t.get("Version")).longValue() == version);
        if (!known) return empty(404);
        user.put("TermsAccepted", Math.max(version, acceptedTerms(user)));
        return new Answer(200, "application/json", "true");
    }

    private long currentTermsVersion() {
        return terms.stream().mapToLong(t -> ((Number) t.get("Version")).longValue()).max().orElse(0);
    }

    private static long acceptedTerms(Map<String, Object> user) {
        Object v = user.get("TermsAccepted");
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    private synchronized Map<String, Object> findUser(String name) {
        if (name == null) return null;
        for (Map<String, Object> u : users) {
            if (name.trim().equalsIgnoreCase(String.valueOf(u.get("Email")))) return u;
        }
        return null;
    }

    /** Two-letter language from ?language= (e.g. en-US) or Accept-Language (e.g. en_US). */
    private static String language(Req q) {
        String l = firstNonBlank(q.query.get("language"), q.header("Accept-Language"), "en");
        return l.length() >= 2 ? l.substring(0, 2).toLowerCase(Locale.ROOT) : l;
    }

    private static String firstNonBlank(String... values) {
        for (String v : values) if (v != null && !v.isBlank()) return v;
        return null;
    }

    // ---- cards (main screen: Hub and Tasks streams, card detail, card actions) ----

    /**
     * The cards, card definitions and card methods of the data file. Streams list the open cards
     * (State 0) newest first; a dismissal sets State 1 and is kept; a card method sets the values
     * listed for it in CardMethods on the card's Data and hands them back as MethodParams. A social
     * post adds a card of its poster (see add).
     */
    private static final class CardStore {
        private final List<Map<String, Object>> cards;
        private final List<Map<String, Object>> definitions;
        private final Map<String, Object> methods;

        @SuppressWarnings("unchecked")
        CardStore(Map<String, Object> data) {
            cards = (List<Map<String, Object>>) data.getOrDefault("Cards", new ArrayList<>());
            definitions = (List<Map<String, Object>>) data.getOrDefault("CardDefinitions", new ArrayList<>());
            methods = (Map<String, Object>) data.getOrDefault("CardMethods", new LinkedHashMap<>());
        }

        /** The answer to a card request, or null when the request is not one. */
        synchronized Answer route(Req q, String api) {
            String[] p = api.split("/");
            boolean get = q.method.equals("GET");
            boolean post = q.method.equals("POST");
            if (get && api.equals("cards/sync")) return json(200, Map.of("List", stream(q)));
            if (get && api.equals("app/cards")) return json(200, definitions);
            if (get && p.length == 3 && api.startsWith("cards/card/")) return found(find(cards, "Id", p[2]));
            if (get && p.length == 3 && api.startsWith("cards/definition/")) return found(find(definitions, "Name", p[2]));
            if (get && p.length == 4 && api.startsWith("app/card/")) return found(find(definitions, "Name", p[2]));
            if (post && p.length == 3 && api.startsWith("cards/dismiss/")) return dismiss(p[2]);
            if (post && api.equals("execute/method")) return execute(q);
            return null;
        }

        /** GET cards/sync/?count=..&filter=tasks|user:{id}|channel:{id}: {List: the open cards}. */
        @SuppressWarnings("unchecked")
        private List<Map<String, Object>> stream(Req q) {
            String filter = q.query.getOrDefault("filter", "");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : newestFirst()) {
                Map<String, Object> actor = (Map<String, Object>) c.getOrDefault("Actor", Map.of());
                Map<String, Object> channel = (Map<String, Object>) c.getOrDefault("Channel", Map.of());
                boolean wanted = filter.isEmpty()
                        || filter.equals("tasks") && isTask(c)
                        || filter.equals("user:" + actor.get("OneUserId"))
                        || filter.equals("channel:" + channel.get("Id"));
                if (wanted && isOpen(c)) out.add(c);
            }
            return out.subList(0, Math.min(out.size(), count(q, out.size())));
        }

        /** POST cards/dismiss/{id}: records the dismissal; true. */
        private Answer dismiss(String id) {
            Map<String, Object> card = find(cards, "Id", id);
            if (card == null) return empty(404);
            card.put("State", 1L);
            return new Answer(200, "application/json", "true");
        }

        /** POST execute/method of a card method (CardMethods) on a stored card: {MethodParams}; else null. */
        @SuppressWarnings("unchecked")
        private Answer execute(Req q) {
            Map<String, Object> body = Json.parseObject(q.body);
            Map<String, Object> card = find(cards, "Id", String.valueOf(body.get("CardId")));
            if (card == null) return null;
            Map<String, Object> values = (Map<String, Object>) methods.get(String.valueOf(body.get("MethodName")));
            if (values == null) return null;
            ((Map<String, Object>) card.computeIfAbsent("Data", k -> new LinkedHashMap<>())).putAll(values);
            return json(200, Map.of("MethodParams", values));
        }

        /** A new open card of the user (a post): AppId "Post", dated now, and first of the cards with its date. */
        synchronized void add(Map<String, Object> user, String verb, Map<String, Object> data) {
            long id = 0;
            for (Map<String, Object> c : cards) id = Math.max(id, ((Number) c.get("Id")).longValue());
            Map<String, Object> actor = new LinkedHashMap<>();
            actor.put("DisplayName", user.get("FullName"));
            actor.put("Email", user.get("Email"));
            actor.put("PicUrl", "");
            actor.put("OneUserId", user.get("OneUserId"));
            Map<String, Object> card = new LinkedHashMap<>();
            card.put("Id", id + 1);
            card.put("AppId", "Post");
            card.put("State", 0L);
            card.put("LanguageCode", "en");
            card.put("AppVersion", "1");
            card.put("categoryApplicationId", 0L);
            card.put("CardDate", java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
            card.put("Title", user.get("FullName") + verb);
            card.put("Actor", actor);
            card.put("Data", data);
            cards.add(0, card);
        }

        private List<Map<String, Object>> newestFirst() {
            List<Map<String, Object>> sorted = new ArrayList<>(cards);
            sorted.sort(Comparator.comparing((Map<String, Object> c) -> String.valueOf(c.get("CardDate"))).reversed());
            return sorted;
        }

        private boolean isTask(Map<String, Object> card) {
            Map<String, Object> definition = find(definitions, "Name", String.valueOf(card.get("AppId")));
            return definition != null && ((Number) definition.getOrDefault("CardType", 1L)).intValue() == 0;
        }

        private static boolean isOpen(Map<String, Object> card) {
            return ((Number) card.getOrDefault("State", 0L)).intValue() == 0;
        }

        private static int count(Req q, int all) {
            return Integer.parseInt(q.query.getOrDefault("count", String.valueOf(all)));
        }

        private static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
            for (Map<String, Object> m : list) {
                if (String.valueOf(m.get(key)).equals(value)) return m;
            }
            return null;
        }

        private static Answer found(Map<String, Object> value) {
            return value == null ? empty(404) : json(200, value);
        }
    }

    // ---- profiles, channels and search ----

    private final Profiles profiles;

    /**
     * User profiles (derived from Users), the profile settings the edit screen shows (ProfileSettings),
     * uploaded pictures, the channel directory with its subscriptions (Channels) and the card search
     * over the card pool (Cards).
     */
    private final class Profiles {
        private final Map<String, Object> settings;
        private final List<Map<String, Object>> channels;
        private final List<Map<String, Object>> cards;
        private final Map<String, byte[]> pictures = new HashMap<>();
        private long pictureVersion;

        @SuppressWarnings("unchecked")
        Profiles(Map<String, Object> data) {
            settings = (Map<String, Object>) data.getOrDefault("ProfileSettings", Map.of());
            channels = (List<Map<String, Object>>) data.getOrDefault("Channels", new ArrayList<>());
            cards = (List<Map<String, Object>>) data.getOrDefault("Cards", new ArrayList<>());
        }

        /** The answer for the routes of this block, or null when the request is not one of them. */
        Answer route(Req q, String api, Map<String, Object> me) {
            String[] p = api.split("/");
            boolean get = q.method.equals("GET");
            if (get && p.length == 3 && p[0].equals("users") && p[1].equals("profiles")) {
                Map<String, Object> user = userById(parseId(p[2]));
                return user == null ? empty(404) : json(200, userProfile(q, user));
            }
            if (get && api.equals("users/settings")) return json(200, profileSettings(language(q)));
            if (q.method.equals("PUT") && api.equals("users/me")) return saveProfile(q, me);
            if (q.method.equals("POST") && p.length == 2 && p[0].equals("profile")
                    && (p[1].equals("image") || p[1].equals("banner"))) return upload(q, me, p[1]);
            if (get && p.length == 3 && p[0].equals("profile") && (p[1].equals("image") || p[1].equals("banner"))) {
                byte[] picture = picture(p[1], parseId(p[2]));
                return picture == null ? empty(404) : new Answer(200, "image/jpeg", new String(picture, StandardCharsets.ISO_8859_1));
            }
            if (get && api.equals("channels")) return json(200, channelList(me));
            if (p.length >= 2 && p[0].equals("channels")) {
                Map<String, Object> channel = channelById(parseId(p[1]));
                if (channel == null) return empty(404);
                if (get && p.length == 2) return json(200, channelProfile(channel, me));
                if (q.method.equals("POST") && p.length == 3 && p[2].equals("subscribe")) return subscribe(q, channel, me);
            }
            if (get && api.equals("cards/search")) return json(200, searchCards(q));
            return null;
        }

        private long parseId(String text) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        private synchronized Map<String, Object> userById(long id) {
            for (Map<String, Object> u : users) {
                if (u.get("OneUserId") instanceof Number n && n.longValue() == id) return u;
            }
            return null;
        }

        /** users/profiles/{id}: the profile fields of the user; picture URLs point at this server. */
        private synchronized Map<String, Object> userProfile(Req q, Map<String, Object> user) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : List.of("OneUserId", "FullName", "FirstName", "LastName", "Email", "Phone", "Title",
                    "Department", "Description", "CompanyName")) {
                if (user.get(key) != null) out.put(key, user.get(key));
            }
            long id = ((Number) user.get("OneUserId")).longValue();
            for (String kind : List.of("image", "banner")) {
                Object version = user.get(kind + "Version");
                if (version != null) {
                    out.put(kind.equals("image") ? "ImageUrl" : "BannerUrl",
                            "http://" + q.header("Host") + "/api/v2/profile/" + kind + "/" + id + "?v=" + version);
                }
            }
            out.put("EnableChat", Boolean.TRUE.equals(tenant.get("EnableChat")));
            return out;
        }

        /** users/settings?language=: per profile key its label in that language and its flags. */
        @SuppressWarnings("unchecked")
        private Map<String, Object> profileSettings(String language) {
            Map<String, Object> out = new LinkedHashMap<>();
            settings.forEach((key, value) -> {
                Map<String, Object> setting = new LinkedHashMap<>((Map<String, Object>) value);
                Map<String, Object> labels = (Map<String, Object>) setting.get("Label");
                setting.put("Label", labels.getOrDefault(language, labels.get("en")));
                out.put(key, setting);
            });
            return out;
        }

        /** PUT users/me: stores the editable settings among the posted fields; the rest is ignored. */
        @SuppressWarnings("unchecked")
        private synchronized Answer saveProfile(Req q, Map<String, Object> me) {
            Map<String, String> fields = q.fields();
            fields.forEach((key, value) -> {
                Object setting = settings.get(key);
                if (setting instanceof Map && Boolean.TRUE.equals(((Map<String, Object>) setting).get("Editable"))) {
                    me.put(key, value);
                }
            });
            return json(200, userProfile(q, me));
        }

        /** POST profile/image or profile/banner: the multipart part "file" becomes the user's picture. */
        private synchronized Answer upload(Req q, Map<String, Object> me, String kind) {
            byte[] file = multipartFile(q, "file");
            if (file == null || file.length == 0) return empty(400);
            long id = ((Number) me.get("OneUserId")).longValue();
            pictures.put(kind + "/" + id, file);
            me.put(kind + "Version", ++pictureVersion);
            return new Answer(200, "text/plain", "http://" + q.header("Host") + "/api/v2/profile/" + kind + "/" + id
                    + "?v=" + pictureVersion);
        }

        private synchronized byte[] picture(String kind, long id) {
            return pictures.get(kind + "/" + id);
        }

        /** The content of the form-data part with the given name, or null. */
        private byte[] multipartFile(Req q, String name) {
            String type = q.header("Content-Type");
            int at = type.indexOf("boundary=");
            if (at < 0) return null;
            String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
            // ISO-8859-1 maps each byte to one char, so positions in the text are positions in the body.
            String body = new String(q.rawBody, StandardCharsets.ISO_8859_1);
            for (int start = body.indexOf(boundary); start >= 0; ) {
                int next = body.indexOf("\r\n" + boundary, start + boundary.length());
                if (next < 0) break;
                int headersEnd = body.indexOf("\r\n\r\n", start);
                if (headersEnd > 0 && headersEnd < next) {
                    String headers = body.substring(start, headersEnd);
                    if (headers.contains("name=\"" + name + "\"")) {
                        return body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                    }
                }
                start = next + 2;
            }
            return null;
        }

        private synchronized Map<String, Object> channelById(long id) {
            for (Map<String, Object> c : channels) {
                if (((Number) c.get("Id")).longValue() == id) return c;
            }
            return null;
        }

        /** A channel as the signed-in user sees it: Subscribed is true for subscribers and mandatory channels. */
        @SuppressWarnings("unchecked")
        private synchronized Map<String, Object> channelProfile(Map<String, Object> channel, Map<String, Object> me) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : List.of("Id", "Name", "Description", "ImageUrl", "BannerUrl")) {
                if (channel.get(key) != null) out.put(key, channel.get(key));
            }
            boolean mandatory = Boolean.TRUE.equals(channel.get("Mandatory"));
            List<Object> subscribers = (List<Object>) channel.getOrDefault("Subscribers", List.of());
            out.put("Mandatory", mandatory);
            out.put("Subscribed", mandatory || subscribers.contains(me.get("OneUserId")));
            return out;
        }

        /** GET channels: {List, Count} of every channel. */
        private synchronized Map<String, Object> channelList(Map<String, Object> me) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> c : channels) list.add(channelProfile(c, me));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("List", list);
            out.put("Count", list.size());
            return out;
        }

        /** POST channels/{id}/subscribe with true or false; a mandatory channel cannot be left. */
        @SuppressWarnings("unchecked")
        private synchronized Answer subscribe(Req q, Map<String, Object> channel, Map<String, Object> me) {
            String text = q.body.replace("\"", "").trim();
            if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) return empty(400);
            boolean subscribe = Boolean.parseBoolean(text);
            if (!subscribe && Boolean.TRUE.equals(channel.get("Mandatory"))) return empty(409);
            Set<Long> subscribers = new TreeSet<>();
            for (Object o : (List<Object>) channel.getOrDefault("Subscribers", List.of())) subscribers.add(((Number) o).longValue());
            long id = ((Number) me.get("OneUserId")).longValue();
            if (subscribe) subscribers.add(id); else subscribers.remove(id);
            channel.put("Subscribers", new ArrayList<Object>(subscribers));
            return empty(200);
        }

        /**
         * GET cards/search?q=&count=&skip=: the cards whose title or data text contains every word of q
         * (ignoring case), as {Count, List}; Count is the number of all matches.
         */
        @SuppressWarnings("unchecked")
        private synchronized Map<String, Object> searchCards(Req q) {
            String[] words = q.query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            int skip = (int) Math.max(0, parseId(q.query.getOrDefault("skip", "0")));
            long count = parseId(q.query.getOrDefault("count", "25"));
            List<Object> matches = new ArrayList<>();
            for (Map<String, Object> card : cards) {
                StringBuilder text = new StringBuilder(String.valueOf(card.getOrDefault("Title", "")));
                Object data = card.get("Data");
                if (data instanceof Map) ((Map<String, Object>) data).values().forEach(v -> text.append(' ').append(v));
                String haystack = text.toString().toLowerCase(Locale.ROOT);
                boolean all = !words[0].isEmpty();
                for (String w : words) all &= haystack.contains(w);
                if (all) matches.add(card);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("Count", matches.size());
            out.put("List", matches.subList(Math.min(skip, matches.size()),
                    (int) Math.min(matches.size(), skip + Math.max(0, count))));
            return out;
        }
    }

    // ---- chat, and Twilio's cloud for the Twilio stand-in ----

    private final Chats chats;

    /** Posts text in conversation channelId as actorId (for tests and demonstrations): stored and announced. */
    public void postChatMessage(long channelId, long actorId, String text) {
        chats.postAs(channelId, actorId, text);
    }

    /**
     * Conversations (Chat.Channels) with their members and messages, and the chat users (Users plus
     * Chat.Actors). In the role of Twilio's cloud it issues the chat access token, whose claim x_cloud_url
     * tells the Twilio stand-in (stubs/lib/com/twilio) where to reach it under twilio/v1/, and serves that
     * stand-in: each conversation as a channel under its SID, the members' consumption horizons, typing,
     * and a long-polled feed of the events in the channels a user belongs to.
     */
    private final class Chats {
        private static final String SERVICE_SID = "IS00000000000000000000000000000001";
        private static final long TYPING_MILLIS = 5000;
        private static final long POLL_MILLIS = 20_000;

        private static final class Member {
            final long actorId;
            long lastConsumed = -1;
            boolean notify = true;
            boolean current = true;

            Member(long actorId) {
                this.actorId = actorId;
            }
        }

        private static final class Conversation {
            long id;
            String friendlyName;
            int type;
            long createdBy;
            String created;
            final List<Member> members = new ArrayList<>();
            final List<Map<String, Object>> messages = new ArrayList<>();
        }

        private record ChatSession(long actorId, long expiresAtMillis) {}

        private final List<Map<String, Object>> extraActors;
        private final List<Conversation> conversations = new ArrayList<>();
        private final Map<String, byte[]> images = new HashMap<>();
        private final List<Map<String, Object>> abuseReports = new ArrayList<>();
        private final Map<String, ChatSession> chatTokens = new HashMap<>();
        /** The event feed: each entry {To: recipient actor ids, Event: the event with its Seq}. */
        private final List<Map<String, Object>> events = new ArrayList<>();
        /** Who types where: key "channelId/actorId", value the time typing ends unless renewed. */
        private final Map<String, Long> typingUntil = new HashMap<>();
        private long seq;
        private long nextChannelId = 1;
        private long nextMessageId = 1;

        @SuppressWarnings("unchecked")
        Chats(Map<String, Object> data) {
            Map<String, Object> chat = (Map<String, Object>) data.getOrDefault("Chat", Map.of());
            extraActors = (List<Map<String, Object>>) chat.getOrDefault("Actors", List.of());
            for (Map<String, Object> c : (List<Map<String, Object>>) chat.getOrDefault("Channels", List.of())) {
                Conversation v = new Conversation();
                v.id = num(c.get("Id"));
                v.friendlyName = (String) c.get("FriendlyName");
                v.type = (int) num(c.getOrDefault("ChannelType", 1L));
                v.createdBy = num(c.get("CreatedBy"));
                v.created = (String) c.get("Created");
                for (Map<String, Object> m : (List<Map<String, Object>>) c.getOrDefault("Members", List.of())) {
                    Member member = new Member(num(m.get("ActorId")));
                    member.lastConsumed = num(m.getOrDefault("LastConsumedMessageIndex", -1L));
                    member.notify = !Boolean.FALSE.equals(m.get("Notify"));
                    v.members.add(member);
                }
                for (Map<String, Object> m : (List<Map<String, Object>>) c.getOrDefault("Messages", List.of())) {
                    store(v, num(m.get("ActorId")), (String) m.get("Message"), (String) m.get("Date"), null, null);
                }
                conversations.add(v);
                nextChannelId = Math.max(nextChannelId, v.id + 1);
            }
        }

        private static long num(Object o) {
            return o instanceof Number n ? n.longValue() : -1;
        }

        private static long parseId(String text) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        private static String now() {
            return java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
        }

        private static String channelSid(long channelId) {
            return String.format("CH%032x", channelId);
        }

        private static String memberSid(long channelId, long actorId) {
            return String.format("MB%016x%016x", channelId, actorId);
        }

        // -- the company server's chat API (api/v2/chat/...) --

        /** The answer for the routes of this block, or null when the request is not one of them. */
        synchronized Answer route(Req q, String api, Map<String, Object> me) {
            if (!api.startsWith("chat/")) return null;
            String[] p = api.split("/");
            long myId = num(me.get("OneUserId"));
            boolean get = q.method.equals("GET");
            boolean post = q.method.equals("POST");
            if (get && api.equals("chat/token/1")) return json(200, Map.of("token", chatToken(q, myId)));
            if (get && api.equals("chat/User/Channels")) {
                List<Object> out = new ArrayList<>();
                for (Conversation c : conversations) if (member(c, myId) != null) out.add(channelJson(c, myId));
                return json(200, out);
            }
            if (get && p.length == 4 && p[1].equals("User") && p[2].equals("Channels")) {
                Conversation c = mine(parseId(p[3]), myId);
                return c == null ? empty(404) : json(200, channelJson(c, myId));
            }
            if (get && api.equals("chat/Users")) return json(200, search(q.query.getOrDefault("search", ""), myId));
            if (get && api.equals("chat/Users/Names")) return names(q.query.getOrDefault("jsonArray", "[]"));
            if (post && api.equals("chat/Channels")) return create(q, myId);
            if (get && p.length == 6 && p[1].equals("image")) {
                byte[] image = mine(parseId(p[2]), myId) == null ? null : images.get(p[3]);
                return image == null ? empty(404) : new Answer(200, "image/jpeg", new String(image, StandardCharsets.ISO_8859_1));
            }
            if (p.length >= 4 && p[1].equals("Channels")) {
                Conversation c = mine(parseId(p[2]), myId);
                if (c == null) return empty(404);
                String action = p[3];
                if (get && action.equals("Messages") && p.length == 4) return json(200, conversationJson(c, myId));
                if (get && action.equals("Messages") && p.length == 5) {
                    long messageId = parseId(p[4]);
                    for (Map<String, Object> m : c.messages) {
                        if (num(m.get("Id")) == messageId) return json(200, messageJson(m));
                    }
                    return empty(404);
                }
                if (post && (action.equals("Message") || action.equals("RichMessage"))) return send(q, c, myId, action.equals("RichMessage"));
                if (post && action.equals("Invite")) return invite(q, c);
                if (post && action.equals("Leave")) {
                    Member leaver = member(c, myId);
                    List<Long> told = currentMembers(c);
                    leaver.current = false;
                    announce(told, event("MemberDeleted", c, "Member", memberJson(c, leaver)));
                    return empty(200);
                }
                if (post && action.equals("reportabuse")) {
                    abuseReports.add(Map.of("ChannelId", c.id, "ActorId", myId, "Date", now()));
                    return empty(200);
                }
                if (post && action.equals("Notify")) {
                    String text = q.body.replace("\"", "").trim();
                    if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) return empty(400);
                    member(c, myId).notify = Boolean.parseBoolean(text);
                    return new Answer(200, "application/json", String.valueOf(member(c, myId).notify));
                }
            }
            return null;
        }

        /** A JWT the Twilio stand-in reads (exp, x_cloud_url); it stands for its user until it expires. */
        private String chatToken(Req q, long actorId) {
            long expires = System.currentTimeMillis() + tokenLifetimeSeconds * 1000;
            // The token's third part is these 32 random bytes. Its header names HS256, which under
            // the JWT standard means an HMAC-SHA256 over the header and claims, so a reader that
            // checks the signature would reject this token. Here the whole token string is only a
            // key into chatTokens, which cloud looks up from the X-Twilio-Token header.
            byte[] signature = new byte[32];
            random.nextBytes(signature);
            Map<String, Object> claims = new LinkedHashMap<>();
            claims.put("jti", "SK" + HexFormat.of().formatHex(signature, 0, 16) + "-" + expires / 1000);
            claims.put("exp", expires / 1000);
            claims.put("grants", Map.of("identity", String.valueOf(actorId), "chat", Map.of("service_sid", SERVICE_SID)));
            claims.put("x_cloud_url", "http://" + q.header("Host") + "/twilio/v1/");
            java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
            String token = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\",\"cty\":\"twilio-fpa;v=1\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + b64.encodeToString(Json.write(claims).getBytes(StandardCharsets.UTF_8))
                    + "." + b64.encodeToString(signature);
            chatTokens.put(token, new ChatSession(actorId, expires));
            return token;
        }

        private Member member(Conversation c, long actorId) {
            for (Member m : c.members) if (m.actorId == actorId && m.current) return m;
            return null;
        }

        /** The conversation if actorId is one of its members, else null. */
        private Conversation mine(long channelId, long actorId) {
            for (Conversation c : conversations) if (c.id == channelId) return member(c, actorId) == null ? null : c;
            return null;
        }

        private List<Long> currentMembers(Conversation c) {
            List<Long> out = new ArrayList<>();
            for (Member m : c.members) if (m.current) out.add(m.actorId);
            return out;
        }

        /** All chat users: the signed-in users and Chat.Actors, as {Id, Name, ImageUrl}. */
        private List<Map<String, Object>> actors() {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> u : users) {
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("Id", num(u.get("OneUserId")));
                a.put("Name", u.get("FullName"));
                a.put("ImageUrl", u.get("ImageUrl"));
                out.add(a);
            }
            for (Map<String, Object> e : extraActors) {
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("Id", num(e.get("Id")));
                a.put("Name", e.get("Name"));
                a.put("ImageUrl", e.get("ImageUrl"));
                out.add(a);
            }
            return out;
        }

        private Map<String, Object> actorJson(long actorId, boolean isMember) {
            for (Map<String, Object> a : actors()) {
                if (num(a.get("Id")) == actorId) {
                    Map<String, Object> out = new LinkedHashMap<>(a);
                    out.put("IsMember", isMember);
                    return out;
                }
            }
            return null;
        }

        /** GET chat/Users?search=: the users (but the asker) whose name contains the text, ignoring case. */
        private List<Object> search(String text, long myId) {
            List<Object> out = new ArrayList<>();
            String t = text.trim().toLowerCase(Locale.ROOT);
            for (Map<String, Object> a : actors()) {
                if (num(a.get("Id")) != myId && String.valueOf(a.get("Name")).toLowerCase(Locale.ROOT).contains(t)) {
                    out.add(actorJson(num(a.get("Id")), true));
                }
            }
            return out;
        }

        /** GET chat/Users/Names?jsonArray=[ids]: the known users among the ids. */
        private Answer names(String idsJson) {
            Object ids = Json.parse(idsJson);
            if (!(ids instanceof List<?> list)) return empty(400);
            List<Object> out = new ArrayList<>();
            for (Object id : list) {
                Map<String, Object> a = actorJson(num(id), true);
                if (a != null) out.add(a);
            }
            return json(200, out);
        }

        /** A conversation as the asker sees it; its title, if not given, names the other members. */
        private Map<String, Object> channelJson(Conversation c, long myId) {
            Member me = member(c, myId);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("Id", c.id);
            out.put("Key", channelSid(c.id));
            StringBuilder others = new StringBuilder();
            int unread = 0;
            for (Member m : c.members) {
                if (m.current && m.actorId != myId) {
                    Map<String, Object> a = actorJson(m.actorId, true);
                    others.append(others.length() == 0 ? "" : ", ").append(a == null ? "" : a.get("Name"));
                }
            }
            for (Map<String, Object> m : c.messages) {
                if (num(m.get("Index")) > me.lastConsumed && num(m.get("ActorId")) != myId) unread++;
            }
            out.put("Title", c.friendlyName != null ? c.friendlyName : others.toString());
            out.put("ChannelType", c.type);
            out.put("MemberCount", currentMembers(c).size());
            out.put("UnreadMessages", unread);
            out.put("Notify", me.notify);
            out.put("CreatedBy", actorJson(c.createdBy, member(c, c.createdBy) != null));
            Map<String, Object> last = c.messages.isEmpty() ? null : c.messages.get(c.messages.size() - 1);
            if (last != null) out.put("LastMessage", messageJson(last));
            out.put("LastActivityDate", last != null ? last.get("Date") : c.created);
            return out;
        }

        /** GET chat/Channels/{id}/Messages: everyone who has been a member, the messages, LastReadByOthers. */
        private Map<String, Object> conversationJson(Conversation c, long myId) {
            List<Object> members = new ArrayList<>();
            long lastReadByOthers = -1;
            for (Member m : c.members) {
                Map<String, Object> a = actorJson(m.actorId, m.current);
                if (a != null) members.add(a);
                if (m.current && m.actorId != myId) lastReadByOthers = Math.max(lastReadByOthers, m.lastConsumed);
            }
            List<Object> messages = new ArrayList<>();
            for (Map<String, Object> m : c.messages) messages.add(messageJson(m));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("Members", members);
            out.put("Messages", messages);
            out.put("LastReadByOthers", lastReadByOthers);
            return out;
        }

        private Map<String, Object> messageJson(Map<String, Object> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : List.of("Id", "Message", "ActorId", "Index", "Date", "Type", "Attachments")) out.put(key, m.get(key));
            out.put("Actor", actorJson(num(m.get("ActorId")), true));
            return out;
        }

        /** Stores a message (Type 0) with the next index; attachment is {FileId, FileName} or null. */
        private Map<String, Object> store(Conversation c, long actorId, String text, String date,
                                          Map<String, Object> attachment, String clientPostId) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Id", nextMessageId++);
            m.put("Message", text);
            m.put("ActorId", actorId);
            m.put("Index", (long) c.messages.size());
            m.put("Date", date);
            m.put("Type", 0);
            m.put("Attachments", attachment == null ? List.of() : List.of(attachment));
            m.put("ClientPostId", clientPostId != null ? clientPostId : java.util.UUID.randomUUID().toString());
            c.messages.add(m);
            return m;
        }

        /** Stores a new message and tells the members, through the Twilio channel, that it was added. */
        private Map<String, Object> postMessage(Conversation c, long actorId, String text, Map<String, Object> attachment,
                                                String clientPostId) {
            Map<String, Object> m = store(c, actorId, text, now(), attachment, clientPostId);
            Map<String, Object> attributes = new LinkedHashMap<>();
            attributes.put("ChannelId", c.id);
            attributes.put("MessageId", m.get("Id"));
            attributes.put("ClientPostId", m.get("ClientPostId"));
            Map<String, Object> twilioMessage = new LinkedHashMap<>();
            twilioMessage.put("Sid", String.format("IM%032x", num(m.get("Id"))));
            twilioMessage.put("Index", m.get("Index"));
            twilioMessage.put("Author", String.valueOf(actorId));
            twilioMessage.put("Body", text);
            twilioMessage.put("Attributes", attributes);
            announce(currentMembers(c), event("MessageAdded", c, "Message", twilioMessage));
            return m;
        }

        synchronized void postAs(long channelId, long actorId, String text) {
            Conversation c = mine(channelId, actorId);
            if (c == null) throw new IllegalArgumentException("No conversation " + channelId + " with member " + actorId);
            postMessage(c, actorId, text, null, null);
        }

        /** POST …/Message (body: the text as a JSON string) or …/RichMessage (multipart Attachment and Message). */
        private Answer send(Req q, Conversation c, long myId, boolean rich) {
            String text;
            Map<String, Object> attachment = null;
            if (rich) {
                byte[] file = profiles.multipartFile(q, "Attachment");
                byte[] message = profiles.multipartFile(q, "Message");
                if (file == null || file.length == 0) return empty(400);
                String fileId = HexFormat.of().formatHex(java.nio.ByteBuffer.allocate(8).putLong(nextMessageId).array())
                        + Integer.toHexString(random.nextInt());
                images.put(fileId, file);
                attachment = Map.of("FileId", fileId, "FileName", fileId + ".jpg");
                text = message == null ? "" : new String(message, StandardCharsets.UTF_8);
            } else {
                Object parsed;
                try {
                    parsed = Json.parse(q.body);
                } catch (RuntimeException e) {
                    parsed = q.body.trim().replaceAll("^\"|\"$", "").replace("\\\"", "\"");
                }
                text = parsed instanceof String s ? s : "";
                if (text.isBlank()) return new Answer(400, "text/plain", "An empty message cannot be sent.");
            }
            return json(200, messageJson(postMessage(c, myId, text, attachment, q.query.get("clientPostId"))));
        }

        /**
         * POST chat/Channels {friendlyName?, members, channelType, join}: a new conversation of the asker and
         * the members; asking for a 1:1 conversation that exists gives that one.
         */
        private Answer create(Req q, long myId) {
            Map<String, Object> body = Json.parseObject(q.body);
            List<Long> ids = new ArrayList<>();
            for (Object o : (List<?>) body.getOrDefault("members", List.of())) {
                long id = num(o);
                if (id != myId && actorJson(id, true) != null && !ids.contains(id)) ids.add(id);
            }
            if (ids.isEmpty()) return empty(400);
            String name = body.get("friendlyName") instanceof String s && !s.isBlank() ? s : null;
            if (name == null && ids.size() == 1) {
                for (Conversation c : conversations) {
                    List<Long> current = currentMembers(c);
                    if (c.friendlyName == null && c.type == 1 && current.size() == 2 && current.contains(myId)
                            && current.contains(ids.get(0))) return json(200, channelJson(c, myId));
                }
            }
            Conversation c = new Conversation();
            c.id = nextChannelId++;
            c.friendlyName = name;
            c.type = (int) Math.max(1, num(body.getOrDefault("channelType", 1L)));
            c.createdBy = myId;
            c.created = now();
            c.members.add(new Member(myId));
            for (long id : ids) c.members.add(new Member(id));
            conversations.add(c);
            announce(currentMembers(c), event("ChannelJoined", null, "Channel", cloudChannelJson(c)));
            return json(200, channelJson(c, myId));
        }

        /** POST …/Invite [ids]: adds those who are not members and tells the channel. */
        private Answer invite(Req q, Conversation c) {
            Object ids = Json.parse(q.body);
            if (!(ids instanceof List<?> list)) return empty(400);
            for (Object o : list) {
                long id = num(o);
                if (member(c, id) != null || actorJson(id, true) == null) continue;
                Member added = null;
                for (Member m : c.members) if (m.actorId == id) added = m;
                if (added == null) {
                    added = new Member(id);
                    c.members.add(added);
                }
                added.current = true;
                announce(currentMembers(c), event("MemberAdded", c, "Member", memberJson(c, added)));
                announce(List.of(id), event("ChannelJoined", null, "Channel", cloudChannelJson(c)));
            }
            return empty(200);
        }

        // -- Twilio's cloud (twilio/v1/...), for the Twilio stand-in --

        private Map<String, Object> event(String type, Conversation c, String key, Object value) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("Type", type);
            if (c != null) e.put("ChannelSid", channelSid(c.id));
            e.put(key, value);
            return e;
        }

        private void announce(List<Long> to, Map<String, Object> event) {
            event.put("Seq", ++seq);
            events.add(Map.of("To", List.copyOf(to), "Event", event));
            notifyAll();
        }

        private Map<String, Object> memberJson(Conversation c, Member m) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("Sid", memberSid(c.id, m.actorId));
            out.put("Identity", String.valueOf(m.actorId));
            out.put("LastConsumedMessageIndex", m.lastConsumed < 0 ? null : m.lastConsumed);
            return out;
        }

        private Map<String, Object> cloudChannelJson(Conversation c) {
            List<Object> members = new ArrayList<>();
            for (Member m : c.members) if (m.current) members.add(memberJson(c, m));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("Sid", channelSid(c.id));
            out.put("FriendlyName", c.friendlyName);
            out.put("Attributes", Map.of("ChannelId", c.id));
            out.put("Members", members);
            return out;
        }

        /** The routes of twilio/v1/, for the holder of a chat token. */
        Answer cloud(Req q) {
            ChatSession s;
            synchronized (this) {
                s = chatTokens.get(q.header("X-Twilio-Token"));
            }
            if (s == null || System.currentTimeMillis() > s.expiresAtMillis) return empty(401);
            String[] p = q.path.split("/");
            boolean get = q.method.equals("GET");
            if (get && p.length == 3 && p[2].equals("Client")) {
                synchronized (this) {
                    return json(200, Map.of("Identity", String.valueOf(s.actorId), "LastEvent", seq));
                }
            }
            if (get && p.length == 3 && p[2].equals("Events")) return events(s.actorId, parseId(q.query.getOrDefault("after", "0")));
            if (p.length >= 4 && p[2].equals("Channels")) return cloudChannel(q, p, s.actorId);
            return empty(404);
        }

        private synchronized Answer cloudChannel(Req q, String[] p, long me) {
            Conversation c = null;
            for (Conversation v : conversations) if (channelSid(v.id).equals(p[3])) c = member(v, me) == null ? null : v;
            if (c == null) return empty(404);
            if (q.method.equals("GET") && p.length == 4) return json(200, cloudChannelJson(c));
            if (q.method.equals("POST") && p.length == 5 && p[4].equals("Typing")) {
                String key = c.id + "/" + me;
                if (!typingUntil.containsKey(key)) {
                    List<Long> others = currentMembers(c);
                    others.remove(me);
                    announce(others, event("TypingStarted", c, "Member", memberJson(c, member(c, me))));
                }
                typingUntil.put(key, System.currentTimeMillis() + TYPING_MILLIS);
                notifyAll();
                return empty(204);
            }
            if (q.method.equals("POST") && p.length == 5 && p[4].equals("LastConsumedMessageIndex")) {
                long index = parseId(q.body);
                if (index < 0) return empty(400);
                Member m = member(c, me);
                m.lastConsumed = Math.min(index, c.messages.size() - 1L);
                Map<String, Object> e = event("MemberUpdated", c, "Member", memberJson(c, m));
                e.put("Reason", "LAST_CONSUMED_MESSAGE_INDEX");
                announce(currentMembers(c), e);
                return json(200, Map.of("Index", m.lastConsumed));
            }
            return empty(404);
        }

        /** Ends the typing that was not renewed in time; gives the time until the next one ends. */
        private long endTyping() {
            long now = System.currentTimeMillis();
            long next = Long.MAX_VALUE;
            for (java.util.Iterator<Map.Entry<String, Long>> it = typingUntil.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Long> t = it.next();
                if (t.getValue() > now) {
                    next = Math.min(next, t.getValue() - now);
                    continue;
                }
                it.remove();
                String[] k = t.getKey().split("/");
                for (Conversation c : conversations) {
                    Member m = c.id == parseId(k[0]) ? member(c, parseId(k[1])) : null;
                    if (m == null) continue;
                    List<Long> others = currentMembers(c);
                    others.remove(m.actorId);
                    announce(others, event("TypingEnded", c, "Member", memberJson(c, m)));
                }
            }
            return next;
        }

        /** GET twilio/v1/Events?after=: the user's events after that Seq, waiting a while for one. */
        @SuppressWarnings("unchecked")
        private synchronized Answer events(long me, long after) {
            long until = System.currentTimeMillis() + POLL_MILLIS;
            while (true) {
                long nextTypingEnd = endTyping();
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> e : events) {
                    Map<String, Object> event = (Map<String, Object>) e.get("Event");
                    if (num(event.get("Seq")) > after && ((List<Long>) e.get("To")).contains(me)) out.add(event);
                }
                long left = until - System.currentTimeMillis();
                if (!out.isEmpty() || left <= 0) return json(200, Map.of("Events", out));
                try {
                    wait(Math.max(1, Math.min(left, nextTypingEnd)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return json(200, Map.of("Events", out));
                }
            }
        }
    }

    // ---- settings: push subscriptions, backend accounts, change password ----

    private final Settings settings;

    /**
     * The push types each user is subscribed to (Users' PushSubscriptions), the backend systems with
     * the logins they accept (BackendSystems) and each user's credential state for them (Users'
     * BackendCredentials), the hub state (BackendHub), and the change-password page.
     */
    private final class Settings {
        /** The push types the app subscribes to: the number in profile/subscribe/{n}/2 and the JSON key. */
        private final Map<String, String> pushTypes = Map.of("1", "CommentOnMyCard", "3", "ChatMessage", "4", "Mention");
        private final Map<String, Object> hub;
        private final List<Map<String, Object>> systems;

        @SuppressWarnings("unchecked")
        Settings(Map<String, Object> data) {
            hub = (Map<String, Object>) data.getOrDefault("BackendHub", Map.of());
            systems = (List<Map<String, Object>>) data.getOrDefault("BackendSystems", new ArrayList<>());
        }

        /** The answer for the routes of this block, or null when the request is not one of them. */
        Answer route(Req q, String api, Map<String, Object> me) {
            if (q.method.equals("GET") && api.equals("profile/subscribed/2")) return json(200, pushSubscriptions(me));
            if (q.method.equals("POST") && api.matches("profile/subscribe/\\d+/2")) return subscribe(me, api.split("/")[2], q.body);
            if (q.method.equals("GET") && api.equals("endpoint/forUser")) return json(200, endpointsForUser(me));
            if (q.method.equals("POST") && api.equals("credential/setcredentials")) return json(200, setCredentials(me, q.fields()));
            if (q.method.equals("DELETE") && api.startsWith("credential/")) return clearCredentials(me, api.substring(11));
            return null;
        }

        /** GET profile/subscribed/2: {CommentOnMyCard, ChatMessage, Mention} as stored on the user. */
        private Map<String, Object> pushSubscriptions(Map<String, Object> user) {
            synchronized (BackendServer.this) {
                Map<String, Object> stored = stored(user, "PushSubscriptions");
                Map<String, Object> out = new LinkedHashMap<>();
                for (String key : List.of("CommentOnMyCard", "ChatMessage", "Mention")) {
                    out.put(key, Boolean.TRUE.equals(stored.get(key)));
                }
                return out;
            }
        }

        /** POST profile/subscribe/{type}/2 with body true or false: stores it; 200 without a body. */
        private Answer subscribe(Map<String, Object> user, String type, String body) {
            String key = pushTypes.get(type);
            String value = body.trim().replace("\"", "");
            if (key == null || !(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) return empty(400);
            synchronized (BackendServer.this) {
                stored(user, "PushSubscriptions").put(key, Boolean.parseBoolean(value.toLowerCase(Locale.ROOT)));
            }
            return empty(200);
        }

        /** GET endpoint/forUser: the hub state and each backend system with the user's credential state. */
        private Map<String, Object> endpointsForUser(Map<String, Object> user) {
            synchronized (BackendServer.this) {
                List<Map<String, Object>> endpoints = new ArrayList<>();
                for (Map<String, Object> system : systems) {
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("EndpointName", system.get("Name"));
                    e.put("EndpointImageUrl", system.getOrDefault("ImageUrl", ""));
                    e.put("CredentialState", stored(user, "BackendCredentials").getOrDefault(system.get("Name"), "NoLogonSaved"));
                    endpoints.add(e);
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("SuccessfullyConnectedToHub", !Boolean.FALSE.equals(hub.get("Connected")));
                out.put("ApiLevel", hub.getOrDefault("ApiLevel", 3L));
                out.put("Endpoints", endpoints);
                return out;
            }
        }

        /**
         * POST credential/setcredentials {username, password, systemId, language}: a login the system
         * accepts is saved as valid; any other is refused with a message and nothing changes.
         */
        private Map<String, Object> setCredentials(Map<String, Object> user, Map<String, String> f) {
            String systemId = String.valueOf(f.get("systemId"));
            Map<String, Object> system = system(systemId);
            Map<String, Object> out = new LinkedHashMap<>();
            if (system == null) {
                out.put("Success", false);
                out.put("Message", "The system " + systemId + " is not known.");
                return out;
            }
            boolean accepted = false;
            for (Object a : (List<?>) system.getOrDefault("Accounts", List.of())) {
                Map<?, ?> account = (Map<?, ?>) a;
                accepted |= String.valueOf(account.get("UserName")).equalsIgnoreCase(String.valueOf(f.get("username")))
                        && String.valueOf(account.get("Password")).equals(String.valueOf(f.get("password")));
            }
            if (accepted) {
                synchronized (BackendServer.this) {
                    stored(user, "BackendCredentials").put(systemId, "LogonSavedAndValid");
                }
            }
            out.put("Success", accepted);
            out.put("Message", accepted ? "" : "The user name or password for " + systemId + " is incorrect.");
            return out;
        }

        /** DELETE credential/{name}: forgets the user's saved login; 204, or 404 for an unknown system. */
        private Answer clearCredentials(Map<String, Object> user, String name) {
            if (system(name) == null) return empty(404);
            synchronized (BackendServer.this) {
                stored(user, "BackendCredentials").put(name, "NoLogonSaved");
            }
            return empty(204);
        }

        private Map<String, Object> system(String name) {
            for (Map<String, Object> system : systems) {
                if (String.valueOf(system.get("Name")).equals(name)) return system;
            }
            return null;
        }

        /** The user's map under key (PushSubscriptions, BackendCredentials), made when missing. */
        @SuppressWarnings("unchecked")
        private Map<String, Object> stored(Map<String, Object> user, String key) {
            return (Map<String, Object>) user.computeIfAbsent(key, k -> new LinkedHashMap<>());
        }

        /**
         * account/changepassword?id={user}: GET shows a form; POST with the current and a new password
         * stores the new one, so the next sign-in needs it.
         */
        Answer changePassword(Req q) {
            Map<String, Object> user = findUser(q.query.get("id"));
            if (user == null) return html(changePasswordPage(null, "The user is not known."));
            if (q.method.equals("GET")) return html(changePasswordPage(user, null));
            if (!q.method.equals("POST")) return empty(405);
            Map<String, String> f = q.fields();
            synchronized (BackendServer.this) {
                if (!f.getOrDefault("currentPassword", "").equals(user.get("Password"))) {
                    return html(changePasswordPage(user, "The current password is incorrect."));
                }
                String next = f.getOrDefault("newPassword", "");
                if (next.isBlank()) return html(changePasswordPage(user, "Enter a new password."));
                user.put("Password", next);
            }
            return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Change password</title></head><body>"
                    + "<p id=\"status\">The password has been changed.</p></body></html>");
        }

        private String changePasswordPage(Map<String, Object> user, String error) {
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Change password</title></head><body>"
                    + "<h1>Change password</h1>"
                    + (error == null ? "" : "<p id=\"error\" style=\"color:#b00\">" + esc(error) + "</p>")
                    + (user == null ? "" : "<form id=\"changepassword\" method=\"post\" action=\"\">"
                    + "<p>" + esc(String.valueOf(user.get("Email"))) + "</p>"
                    + "<label for=\"currentPassword\">Current password</label> "
                    + "<input id=\"currentPassword\" name=\"currentPassword\" type=\"password\"><br>"
                    + "<label for=\"newPassword\">New password</label> "
                    + "<input id=\"newPassword\" name=\"newPassword\" type=\"password\"><br>"
                    + "<button id=\"submit\" type=\"submit\">Change password</button>"
                    + "</form>")
                    + "</body></html>";
        }
    }

    // ---- notification center, push registration, usage time (NOTIFY) ----
    // Notifications (seeded under "Notifications": Id, OneUserId, Subject, Message, Created, ChatChannelId,
    // CardId) are listed per user, newest first. The sync token is the highest Id the answer covers; a
    // request with ?syncToken=N gets only those above N. The user's "NotificationsReadUpTo" is the token
    // last marked read; Unread counts the user's notifications above it. Push devices are kept by deviceId
    // with their token, user and whether they are subscribed; app/logsession adds to the user's
    // "UsageSeconds" and keeps the report's TimeStamp as "LastSession".

    private final List<Map<String, Object>> notifications;
    private final Map<String, Map<String, Object>> pushDevices = new LinkedHashMap<>();

    private Answer notifyRoute(Map<String, Object> user, Req q, String api) {
        if (q.method.equals("GET") && api.equals("notifications")) return json(200, listNotifications(user, q.query.get("syncToken")));
        if (q.method.equals("POST") && api.equals("notifications/read")) return markNotificationsRead(user, q.fields().get("SyncToken"));
        if (q.method.equals("POST") && (api.equals("SubscribeToPush") || api.equals("RefreshToken") || api.equals("UnSubscribeFromPush"))) {
            return pushRegistration(user, api, q.fields());
        }
        if (q.method.equals("POST") && api.equals("app/logsession")) return logSession(user, q.fields());
        return null;
    }

    /** GET notifications[?syncToken=N]: {SyncToken, Unread, Messages: [{Id, Subject, Message, Created, ChatChannelId, CardId}]}. */
    private synchronized Map<String, Object> listNotifications(Map<String, Object> user, String syncToken) {
        long after = parseToken(syncToken);
        long newest = after;
        List<Map<String, Object>> messages = new ArrayList<>();
        for (Map<String, Object> n : userNotifications(user)) {
            long id = ((Number) n.get("Id")).longValue();
            newest = Math.max(newest, id);
            if (id <= after) continue;
            Map<String, Object> m = new LinkedHashMap<>(n);
            m.remove("OneUserId");
            messages.add(0, m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("SyncToken", String.valueOf(newest));
        out.put("Unread", unreadNotifications(user));
        out.put("Messages", messages);
        return out;
    }

    /** POST notifications/read {SyncToken}: all of the user's notifications up to the token count as seen. */
    private synchronized Answer markNotificationsRead(Map<String, Object> user, String syncToken) {
        if (syncToken == null || syncToken.isBlank()) return empty(400);
        user.put("NotificationsReadUpTo", Math.max(parseToken(syncToken), readUpTo(user)));
        return json(200, Map.of("Unread", unreadNotifications(user)));
    }

    /** POST SubscribeToPush | RefreshToken | UnSubscribeFromPush {token, deviceType, deviceId, brand}: true. */
    private synchronized Answer pushRegistration(Map<String, Object> user, String action, Map<String, String> f) {
        String deviceId = f.get("deviceId");
        String token = f.get("token");
        if (deviceId == null || deviceId.isBlank() || token == null || token.isBlank() || token.equals("null")) return empty(400);
        Map<String, Object> device = pushDevices.computeIfAbsent(deviceId, k -> new LinkedHashMap<>());
        device.put("deviceId", deviceId);
        device.put("deviceType", f.get("deviceType"));
        device.put("brand", f.get("brand"));
        device.put("token", token);
        device.put("OneUserId", user.get("OneUserId"));
        if (!action.equals("RefreshToken")) device.put("Subscribed", action.equals("SubscribeToPush"));
        device.putIfAbsent("Subscribed", Boolean.FALSE);
        return new Answer(200, "application/json", "true");
    }

    /** POST app/logsession {TimeStamp, EllapsedSeconds}: no content. */
    private synchronized Answer logSession(Map<String, Object> user, Map<String, String> f) {
        long seconds;
        try {
            seconds = Long.parseLong(String.valueOf(f.get("EllapsedSeconds")).trim());
        } catch (NumberFormatException e) {
            return empty(400);
        }
        Object before = user.get("UsageSeconds");
        user.put("UsageSeconds", (before instanceof Number ? ((Number) before).longValue() : 0) + seconds);
        user.put("LastSession", f.get("TimeStamp"));
        return empty(204);
    }

    /** Adds a notification for the user with this e-mail (what the company server does before it pushes); its Id. */
    public synchronized long addNotification(String email, String subject, String message, Long chatChannelId, Integer cardId) {
        Map<String, Object> user = findUser(email);
        if (user == null) throw new IllegalArgumentException("No user " + email);
        long id = notifications.stream().mapToLong(n -> ((Number) n.get("Id")).longValue()).max().orElse(0) + 1;
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("Id", id);
        n.put("OneUserId", user.get("OneUserId"));
        n.put("Subject", subject);
        n.put("Message", message);
        n.put("Created", java.time.LocalDateTime.now().withSecond(0).withNano(0).toString().replace('T', ' '));
        n.put("ChatChannelId", chatChannelId);
        n.put("CardId", cardId);
        notifications.add(n);
        return id;
    }

    /** The push device with this id as last registered ({deviceId, deviceType, brand, token, OneUserId, Subscribed}), or null. */
    public synchronized Map<String, Object> pushDevice(String deviceId) {
        Map<String, Object> d = pushDevices.get(deviceId);
        return d == null ? null : new LinkedHashMap<>(d);
    }

    /** The usage time reported for the user with this e-mail, in seconds. */
    public synchronized long usageSeconds(String email) {
        Object v = findUser(email).get("UsageSeconds");
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    /** How many of the user's notifications (by e-mail) are unread. */
    public synchronized long unreadNotifications(String email) {
        return unreadNotifications(findUser(email));
    }

    private List<Map<String, Object>> userNotifications(Map<String, Object> user) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> n : notifications) {
            if (String.valueOf(n.get("OneUserId")).equals(String.valueOf(user.get("OneUserId")))) out.add(n);
        }
        out.sort((a, b) -> Long.compare(((Number) a.get("Id")).longValue(), ((Number) b.get("Id")).longValue()));
        return out;
    }

    private long unreadNotifications(Map<String, Object> user) {
        long read = readUpTo(user);
        return userNotifications(user).stream().filter(n -> ((Number) n.get("Id")).longValue() > read).count();
    }

    private static long readUpTo(Map<String, Object> user) {
        Object v = user.get("NotificationsReadUpTo");
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    private static long parseToken(String token) {
        if (token == null || token.isBlank()) return 0;
        try {
            return Long.parseLong(token.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad sync token " + token);
        }
    }
    // ---- end NOTIFY ----

    // ---- pages of the sign-in stand-in ----

    private static String signInPage(String userName, String error) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
                + "<h1>Sign in</h1>"
                + (error == null ? "" : "<p id=\"error\" style=\"color:#b00\">" + esc(error) + "</p>")
                + "<form id=\"signin\" method=\"post\" action=\"\">"
                + "<label for=\"username\">E-mail</label> "
                + "<input id=\"username\" name=\"username\" type=\"email\" value=\"" + esc(userName) + "\"><br>"
                + "<input id=\"Email\" name=\"Email\" type=\"hidden\" value=\"\">"
                + "<label for=\"password\">Password</label> "
                + "<input id=\"password\" name=\"password\" type=\"password\"><br>"
                + "<button id=\"submit\" type=\"submit\">Sign in</button>"
                + "</form></body></html>";
    }

    /** Hands the token to the app's JavaScript interface "external" (AuthWebViewFragment). */
    private static String signedInPage(Map<String, Object> user, Map<String, Object> token) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Signed in</title></head><body>"
                + "<p id=\"status\">Signed in as " + esc(String.valueOf(user.get("FullName"))) + ".</p>"
                + "<script id=\"token\" type=\"application/json\">" + Json.write(token) + "</script>"
                + "<script>window.external.Notify(document.getElementById('token').textContent);</script>"
                + "</body></html>";
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- micro area: the Services tab's app catalogue and the micro-app definitions ----

    /**
     * The app catalogue of the Services tab and the definitions of the micro apps it opens.
     * AppCategories lists each category's apps by AppId and CategoryAppId (with Image and FullIcon);
     * an item is answered only when a definition with that Id is stored (under MicroApps or Apps),
     * and its Text and AppVersion are that definition's Name and Version.
     */
    private static final class MicroStore {
        private final List<Map<String, Object>> categories;
        private final List<Map<String, Object>> apps = new java.util.ArrayList<>();

        @SuppressWarnings("unchecked")
        MicroStore(Map<String, Object> data) {
            categories = (List<Map<String, Object>>) data.getOrDefault("AppCategories", List.of());
            apps.addAll((List<Map<String, Object>>) data.getOrDefault("MicroApps", List.of()));
            apps.addAll((List<Map<String, Object>>) data.getOrDefault("Apps", List.of()));
        }

        /** The answer to a catalogue request, or null when the request is not one. */
        synchronized Answer route(Req q, String api) {
            if (!q.method.equals("GET")) return null;
            if (api.equals("app/categories")) return json(200, categories());
            if (api.startsWith("app/definition/")) return definition(api.substring("app/definition/".length()));
            return null;
        }

        /** GET app/categories?deviceType=1&language=..: [{Id, Name, Items: [{Image, Text, AppId, CategoryAppId, AppVersion, FullIcon}]}]. */
        @SuppressWarnings("unchecked")
        private List<Map<String, Object>> categories() {
            List<Map<String, Object>> out = new java.util.ArrayList<>();
            for (Map<String, Object> category : categories) {
                List<Map<String, Object>> items = new java.util.ArrayList<>();
                for (Map<String, Object> item : (List<Map<String, Object>>) category.get("Items")) {
                    Map<String, Object> app = app(String.valueOf(item.get("AppId")));
                    if (app == null) continue;
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("Image", item.get("Image"));
                    entry.put("Text", app.get("Name"));
                    entry.put("AppId", app.get("Id"));
                    entry.put("CategoryAppId", item.get("CategoryAppId"));
                    entry.put("AppVersion", app.get("Version"));
                    entry.put("FullIcon", Boolean.TRUE.equals(item.get("FullIcon")));
                    items.add(entry);
                }
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("Id", category.get("Id"));
                entry.put("Name", category.get("Name"));
                entry.put("Items", items);
                out.add(entry);
            }
            return out;
        }

        /** GET app/definition/{categoryAppId}/{language}/1: the definition of the catalogue item's app. */
        @SuppressWarnings("unchecked")
        private Answer definition(String rest) {
            String categoryAppId = rest.split("/")[0];
            for (Map<String, Object> category : categories) {
                for (Map<String, Object> item : (List<Map<String, Object>>) category.get("Items")) {
                    if (!String.valueOf(item.get("CategoryAppId")).equals(categoryAppId)) continue;
                    Map<String, Object> app = app(String.valueOf(item.get("AppId")));
                    return app == null ? empty(404) : json(200, app);
                }
            }
            return empty(404);
        }

        private Map<String, Object> app(String id) {
            for (Map<String, Object> app : apps) {
                if (id.equals(String.valueOf(app.get("Id")))) return app;
            }
            return null;
        }
    }

    // ---- model area: micro-app methods, share metrics, backend-system credentials ----

    /**
     * Runs the methods listed under AppMethods in the data file for POST execute/method, counts the
     * share metrics and keeps the backend-system credentials a user saves. A method may require
     * parameters ("Required": {name: message shown when it is empty}), keep parameters in the state
     * of its app or card ("Keep": [names]), give that state lists it starts with ("Seed": {name: list}),
     * take the entry a parameter holds out of a kept list ("Remove": {list: parameter}) and answers
     * each entry of "Answer" from a template:
     * {Name} is a request parameter or a kept value, {#calls} the number of calls so far, and a
     * template starting with "=" is then computed (+ - * / and parentheses); an entry that is not a
     * string (a list, an object, a number) is answered as it stands. The answer holds the
     * request's parameters with the computed ones, plus "CardState" when the method names one.
     */
    private static final class ModelStore {
        private static final java.util.regex.Pattern BINDING = java.util.regex.Pattern.compile("\\{([^}]+)}");
        private final Map<String, Object> methods;
        private final Map<String, Map<String, Object>> states = new HashMap<>();
        private final Map<String, Long> metrics = new HashMap<>();

        @SuppressWarnings("unchecked")
        ModelStore(Map<String, Object> data) {
            methods = (Map<String, Object>) data.getOrDefault("AppMethods", new LinkedHashMap<>());
        }

        /** The answer to a model request, or null when the request is not one. */
        synchronized Answer route(Map<String, Object> user, Req q, String api) {
            if (!q.method.equals("POST")) return null;
            if (api.equals("execute/method")) return execute(user, Json.parseObject(q.body));
            if (api.equals("badging/clientmetric")) return metric(Json.parseObject(q.body));
            if (api.equals("credential/setcredentials")) return credentials(user, q.fields());
            return null;
        }

        /** POST execute/method {AppId, CardId?, MethodName, MethodParams}: {MethodParams[, CardState]} or {Error}. */
        @SuppressWarnings("unchecked")
        private Answer execute(Map<String, Object> user, Map<String, Object> body) {
            String name = String.valueOf(body.get("MethodName"));
            Map<String, Object> method = (Map<String, Object>) methods.get(name);
            if (method == null) return error("Unknown method " + name, "404");
            Map<String, Object> params = new LinkedHashMap<>();
            if (body.get("MethodParams") instanceof Map) params.putAll((Map<String, Object>) body.get("MethodParams"));
            for (Map.Entry<String, Object> r : ((Map<String, Object>) method.getOrDefault("Required", Map.of())).entrySet()) {
                Object v = params.get(r.getKey());
                if (v == null || String.valueOf(v).isBlank()) return error(String.valueOf(r.getValue()), "400");
            }
            String scope = user.get("Email") + "/" + body.get("AppId") + "/" + body.getOrDefault("CardId", "");
            Map<String, Object> state = states.computeIfAbsent(scope, k -> new LinkedHashMap<>());
            long calls = ((Number) state.getOrDefault("#" + name, 0L)).longValue() + 1;
            state.put("#" + name, calls);
            for (Object key : (List<Object>) method.getOrDefault("Keep", List.of())) {
                if (params.containsKey(key)) state.put(String.valueOf(key), params.get(key));
            }
            for (Map.Entry<String, Object> seed : ((Map<String, Object>) method.getOrDefault("Seed", Map.of())).entrySet()) {
                state.putIfAbsent(seed.getKey(), new ArrayList<>((List<Object>) seed.getValue()));
            }
            for (Map.Entry<String, Object> r : ((Map<String, Object>) method.getOrDefault("Remove", Map.of())).entrySet()) {
                if (state.get(r.getKey()) instanceof List) ((List<Object>) state.get(r.getKey())).remove(params.get(String.valueOf(r.getValue())));
            }
            Map<String, Object> out = new LinkedHashMap<>(params);
            for (Map.Entry<String, Object> a : ((Map<String, Object>) method.getOrDefault("Answer", Map.of())).entrySet()) {
                out.put(a.getKey(), a.getValue() instanceof String ? answer((String) a.getValue(), params, state, calls) : a.getValue());
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("MethodParams", out);
            if (method.containsKey("CardState")) result.put("CardState", method.get("CardState"));
            return json(200, result);
        }

        /** A template's value: one bare {Name} keeps the value's own type, "=" computes a number. */
        private static Object answer(String template, Map<String, Object> params, Map<String, Object> state, long calls) {
            java.util.regex.Matcher m = BINDING.matcher(template);
            if (m.matches()) return m.group(1).equals("#calls") ? calls : value(m.group(1), params, state);
            StringBuilder b = new StringBuilder();
            m.reset();
            while (m.find()) {
                Object v = m.group(1).equals("#calls") ? calls : value(m.group(1), params, state);
                m.appendReplacement(b, java.util.regex.Matcher.quoteReplacement(v == null ? "" : String.valueOf(v)));
            }
            m.appendTail(b);
            if (!template.startsWith("=")) return b.toString();
            double d = new Arithmetic(b.substring(1)).result();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : d;
        }

        private static Object value(String name, Map<String, Object> params, Map<String, Object> state) {
            return params.get(name) != null ? params.get(name) : state.get(name);
        }

        /** POST badging/clientmetric {CardId, Action}: counts it; {CardId, Action, Count}. */
        private Answer metric(Map<String, Object> body) {
            String key = body.get("CardId") + "/" + body.get("Action");
            long count = metrics.merge(key, 1L, Long::sum);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("CardId", body.get("CardId"));
            out.put("Action", body.get("Action"));
            out.put("Count", count);
            return json(200, out);
        }

        /** POST credential/setcredentials {username, password, systemId, language}: {Success, Message}. */
        @SuppressWarnings("unchecked")
        private Answer credentials(Map<String, Object> user, Map<String, String> f) {
            String system = f.get("systemId");
            if (isBlank(f.get("username")) || isBlank(f.get("password")) || isBlank(system)) {
                return json(200, Map.of("Success", false, "Message", "User name and password are required."));
            }
            ((Map<String, Object>) user.computeIfAbsent("Credentials", k -> new LinkedHashMap<>())).put(system, f.get("username"));
            return json(200, Map.of("Success", true, "Message", ""));
        }

        private static boolean isBlank(String s) {
            return s == null || s.isBlank();
        }

        private static Answer error(String message, String statusCode) {
            return json(200, Map.of("Error", Map.of("Message", message, "StatusCode", statusCode)));
        }

        /** + - * / over numbers with parentheses, evaluated left to right within each precedence. */
        private static final class Arithmetic {
            private final String s;
            private int i;

            Arithmetic(String s) {
                this.s = s.replace(" ", "");
            }

            double result() {
                double v = sum();
                if (i != s.length()) throw new IllegalArgumentException("Cannot compute \"" + s + "\"");
                return v;
            }

            private double sum() {
                double v = product();
                while (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                    v = s.charAt(i++) == '+' ? v + product() : v - product();
                }
                return v;
            }

            private double product() {
                double v = factor();
                while (i < s.length() && (s.charAt(i) == '*' || s.charAt(i) == '/')) {
                    v = s.charAt(i++) == '*' ? v * factor() : v / factor();
                }
                return v;
            }

            private double factor() {
                if (i < s.length() && s.charAt(i) == '-') {
                    i++;
                    return -factor();
                }
                if (i < s.length() && s.charAt(i) == '(') {
                    i++;
                    double v = sum();
                    i++;
                    return v;
                }
                int start = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                if (start == i) throw new IllegalArgumentException("Cannot compute \"" + s + "\"");
                return Double.parseDouble(s.substring(start, i));
            }
        }
    }

    // ---- media area: video, audio, in-app browser pages and downloads, social posts ----

    /**
     * The media of the seed data's "Media" section and the social posts. Under /api/...: GET video/token
     * (a token for the video streams, bound to the sign-in), POST and GET video/progress/{videoId}[/{seconds}]
     * (the last position a user reported), POST social/post {message, type}, POST social/PostMultipart
     * (file, ngStatusUpdate, ActivityType) and GET social/posts (newest first); each post also becomes a
     * card of its poster (a "Post" card, see CardStore.add). Under /media/ (answered as bytes): video/{id}/index.m3u8
     * and its segments with ?token= (an HLS stream of fragmented MP4 as long as the video, its one track PCM silence),
     * audio/{id}.wav (a tone of the given length and pitch), images/{name}.png (a checked picture), pages/{name}
     * (HTML), files/{name} (a download) and posts/{id} (a post's photo), the last five for the bearer token
     * (a page marked Public for anyone).
     */
    private final class MediaRoutes {
        private static final int SEGMENT_SECONDS = 2;
        private static final int PCM_RATE = 8000;
        private final Map<String, Map<String, Object>> videos = new LinkedHashMap<>();
        private final Map<String, Map<String, Object>> audio = new LinkedHashMap<>();
        private final Map<String, Map<String, Object>> pages = new LinkedHashMap<>();
        private final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
        private final Map<String, Map<String, Object>> images = new LinkedHashMap<>();
        private final Map<String, Session> videoTokens = new HashMap<>();
        private final List<Map<String, Object>> posts = new java.util.ArrayList<>();

        @SuppressWarnings("unchecked")
        MediaRoutes(Map<String, Object> data) {
            Map<String, Object> m = (Map<String, Object>) data.getOrDefault("Media", Map.of());
            index(m.get("Videos"), "Id", videos);
            index(m.get("Audio"), "Id", audio);
            index(m.get("Pages"), "Name", pages);
            index(m.get("Files"), "Name", files);
            index(m.get("Images"), "Name", images);
        }

        @SuppressWarnings("unchecked")
        private void index(Object list, String key, Map<String, Map<String, Object>> into) {
            if (list instanceof List) {
                for (Object o : (List<Object>) list) into.put(String.valueOf(((Map<String, Object>) o).get(key)), (Map<String, Object>) o);
            }
        }

        /** The answer to a media API request of a signed-in user, or null when the request is not one. */
        synchronized Answer route(Session s, Req q, String api) {
            if (q.method.equals("GET") && api.equals("video/token")) {
                String token = HexFormat.of().formatHex(randomBytes(16));
                videoTokens.put(token, s);
                return json(200, Map.of("token", token));
            }
            if (api.startsWith("video/progress/")) {
                String[] p = api.substring(15).split("/");
                Map<String, Object> progress = progressOf(s.user);
                if (q.method.equals("POST") && p.length == 2 && p[1].matches("\\d+")) {
                    progress.put(p[0], Long.parseLong(p[1]));
                    return new Answer(200, "application/json", "true");
                }
                if (q.method.equals("GET") && p.length == 1) {
                    return json(200, Map.of("VideoId", p[0], "Seconds", progress.getOrDefault(p[0], 0L)));
                }
                return empty(400);
            }
            if (q.method.equals("POST") && api.equals("social/post")) {
                Map<String, String> f = q.fields();
                return post(s.user, f.get("message"), f.get("type"), null, null, null);
            }
            if (q.method.equals("POST") && api.equals("social/PostMultipart")) {
                Map<String, Part> parts = multipart(q);
                Part file = parts.get("file");
                Part message = parts.get("ngStatusUpdate");
                Part type = parts.get("ActivityType");
                return post(s.user, message == null ? null : message.text(), type == null ? null : type.text(),
                        file == null ? null : file.fileName, file == null ? null : file.type, file == null ? null : file.bytes);
            }
            if (q.method.equals("GET") && api.equals("social/posts")) {
                List<Map<String, Object>> out = new java.util.ArrayList<>();
                for (int i = posts.size() - 1; i >= 0; i--) {
                    Map<String, Object> p = new LinkedHashMap<>(posts.get(i));
                    p.remove("ImageBytes");
                    out.add(p);
                }
                return json(200, out);
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> progressOf(Map<String, Object> user) {
            return (Map<String, Object>) user.computeIfAbsent("VideoProgress", k -> new LinkedHashMap<>());
        }

        /** Stores a post; an empty message is refused. Answers the stored post (without the image bytes). */
        private Answer post(Map<String, Object> user, String message, String type, String imageName, String imageType, byte[] image) {
            if (message == null || message.isBlank()) return json(400, Map.of("Message", "A post needs a message."));
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("Id", posts.size() + 1L);
            p.put("Author", user.get("FullName"));
            p.put("AuthorId", user.get("OneUserId"));
            p.put("Message", message);
            p.put("Type", "question".equalsIgnoreCase(type) ? "question" : "status");
            p.put("Created", java.time.Instant.now().toString());
            if (image != null) {
                p.put("ImageName", imageName);
                p.put("ImageType", imageType);
                p.put("ImageSize", (long) image.length);
                p.put("ImageBytes", image);
            }
            posts.add(p);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("Message", message);
            data.put("Photo", image == null ? "" : "~/media/posts/" + p.get("Id"));
            cardStore.add(user, p.get("Type").equals("question") ? " asks" : " posts", data);
            Map<String, Object> out = new LinkedHashMap<>(p);
            out.remove("ImageBytes");
            return json(200, out);
        }

        private record Part(String fileName, String type, byte[] bytes) {
            String text() {
                return new String(bytes, StandardCharsets.UTF_8);
            }
        }

        /** The parts of a multipart/form-data body by name. */
        private Map<String, Part> multipart(Req q) {
            Map<String, Part> out = new HashMap<>();
            java.util.regex.Matcher b = java.util.regex.Pattern.compile("boundary=\"?([^\";]+)").matcher(q.header("Content-Type"));
            if (!b.find()) return out;
            // ISO-8859-1 maps each byte to one char and back, so the file bytes survive the split.
            String body = new String(q.rawBody, StandardCharsets.ISO_8859_1);
            for (String chunk : body.split("--" + java.util.regex.Pattern.quote(b.group(1)))) {
                int end = chunk.indexOf("\r\n\r\n");
                if (end < 0) continue;
                String head = chunk.substring(0, end);
                String content = chunk.substring(end + 4, Math.max(end + 4, chunk.length() - 2));
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
                if (!name.find()) continue;
                java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
                out.put(name.group(1), new Part(file.find() ? file.group(1) : null, type.find() ? type.group(1) : null,
                        content.getBytes(StandardCharsets.ISO_8859_1)));
            }
            return out;
        }

        private byte[] randomBytes(int n) {
            byte[] b = new byte[n];
            synchronized (BackendServer.this) {
                random.nextBytes(b);
            }
            return b;
        }

        /** The /media/ paths: streams, pages and files, answered as bytes. */
        void handle(HttpExchange ex) throws IOException {
            Req q = new Req(ex);
            int status = 200;
            String type = "application/octet-stream";
            byte[] bytes = new byte[0];
            String[] p = q.path.split("/");
            Map<String, Object> item;
            synchronized (this) {
                Session viaToken = videoTokens.get(q.query.getOrDefault("token", ""));
                Session viaHeader = session(q);
                if (p.length == 4 && p[1].equals("video") && (item = videos.get(p[2])) != null) {
                    long seconds = ((Number) item.getOrDefault("DurationSeconds", 6L)).longValue();
                    int segments = (int) ((seconds + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS);
                    if (viaToken == null || System.currentTimeMillis() > viaToken.expiresAtMillis) {
                        status = 403;
                    } else if (p[3].equals("index.m3u8")) {
                        type = "application/vnd.apple.mpegurl";
                        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:"
                                + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-MAP:URI=\"init.mp4?token=" + q.query.get("token") + "\"\n");
                        for (int i = 0; i < segments; i++) {
                            long length = Math.min(SEGMENT_SECONDS, seconds - (long) i * SEGMENT_SECONDS);
                            m.append("#EXTINF:").append(length).append(".0,\nsegment").append(i).append(".m4s?token=")
                                    .append(q.query.get("token")).append('\n');
                        }
                        bytes = m.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
                    } else if (p[3].equals("init.mp4")) {
                        type = "video/mp4";
                        bytes = mp4Init();
                    } else if (p[3].matches("segment\\d+\\.m4s") && Integer.parseInt(p[3].substring(7, p[3].length() - 4)) < segments) {
                        int i = Integer.parseInt(p[3].substring(7, p[3].length() - 4));
                        type = "video/iso.segment";
                        bytes = mp4Segment(i, Math.min(SEGMENT_SECONDS, seconds - (long) i * SEGMENT_SECONDS));
                    } else {
                        status = 404;
                    }
                } else if (p.length == 3 && p[1].equals("audio") && (item = audio.get(p[2].replaceAll("\\.wav$", ""))) != null) {
                    if (viaHeader == null) {
                        status = 401;
                    } else {
                        type = "audio/wav";
                        bytes = wav(((Number) item.getOrDefault("DurationSeconds", 5L)).intValue(),
                                ((Number) item.getOrDefault("FrequencyHz", 440L)).intValue());
                    }
                } else if (p.length == 3 && p[1].equals("images") && (item = images.get(p[2].replaceAll("\\.png$", ""))) != null) {
                    if (viaHeader == null) {
                        status = 401;
                    } else {
                        type = "image/png";
                        bytes = png(((Number) item.getOrDefault("Width", 640L)).intValue(), ((Number) item.getOrDefault("Height", 400L)).intValue(),
                                Integer.parseInt(String.valueOf(item.getOrDefault("Color", "#005EB8")).substring(1), 16));
                    }
                } else if (p.length == 3 && p[1].equals("pages") && (item = pages.get(p[2])) != null) {
                    if (viaHeader == null && !Boolean.TRUE.equals(item.get("Public"))) {
                        status = 401;
                    } else {
                        type = "text/html; charset=utf-8";
                        bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(String.valueOf(item.get("Title")))
                                + "</title></head><body><h1>" + esc(String.valueOf(item.get("Title"))) + "</h1>" + item.get("Html")
                                + "</body></html>").getBytes(StandardCharsets.UTF_8);
                    }
                } else if (p.length == 3 && p[1].equals("posts") && p[2].matches("[1-9]\\d{0,8}") && Integer.parseInt(p[2]) <= posts.size()
                        && (item = posts.get(Integer.parseInt(p[2]) - 1)).containsKey("ImageBytes")) {
                    if (viaHeader == null) {
                        status = 401;
                    } else {
                        type = String.valueOf(item.get("ImageType"));
                        bytes = (byte[]) item.get("ImageBytes");
                    }
                } else if (p.length == 3 && p[1].equals("files") && (item = files.get(p[2])) != null) {
                    if (viaHeader == null) {
                        status = 401;
                    } else {
                        type = String.valueOf(item.get("MimeType"));
                        bytes = String.valueOf(item.get("Content")).getBytes(StandardCharsets.UTF_8);
                        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + p[2] + "\"");
                    }
                } else {
                    status = 404;
                }
            }
            if (logRequests) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            if (status != 200) bytes = new byte[0];
            if (status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            if (bytes.length > 0) ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            boolean head = q.method.equals("HEAD");
            ex.sendResponseHeaders(status, bytes.length == 0 || head ? -1 : bytes.length);
            if (bytes.length > 0 && !head) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
            ex.close();
        }

        /** An RGB PNG of the given size: 40-pixel squares of the colour and white, so zooming shows. */
        private static byte[] png(int width, int height, int rgb) {
            java.io.ByteArrayOutputStream pixels = new java.io.ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                pixels.write(0);
                for (int x = 0; x < width; x++) {
                    int c = (x / 40 + y / 40) % 2 == 0 ? rgb : 0xFFFFFF;
                    pixels.write(c >> 16 & 0xFF);
                    pixels.write(c >> 8 & 0xFF);
                    pixels.write(c & 0xFF);
                }
            }
            java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
            try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(zipped)) {
                pixels.writeTo(z);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            pngChunk(out, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
            pngChunk(out, "IDAT", zipped.toByteArray());
            pngChunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }

        private static void pngChunk(java.io.ByteArrayOutputStream out, String type, byte[] data) {
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(type.getBytes(StandardCharsets.US_ASCII));
            crc.update(data);
            out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
            out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(data);
            out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        }

        /** A mono 16-bit PCM WAV at 8 kHz: a sine tone of the given pitch. */
        private static byte[] wav(int seconds, int frequency) {
            int rate = 8000;
            int samples = rate * seconds;
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
            for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * frequency * i / rate) * 8000));
            return b.array();
        }

        /** The init segment of a fragmented MP4 with one track: mono 16-bit PCM ("sowt") at 8 kHz. */
        private static byte[] mp4Init() {
            int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
            java.nio.ByteBuffer m = java.nio.ByteBuffer.allocate(36);
            for (int v : matrix) m.putInt(v);
            byte[] sowt = box("sowt", java.nio.ByteBuffer.allocate(28).put(new byte[6]).putShort((short) 1).put(new byte[8])
                    .putShort((short) 1).putShort((short) 16).putInt(0).putInt(PCM_RATE << 16).array());
            byte[] stsd = box("stsd", fullBox(0, 0), java.nio.ByteBuffer.allocate(4).putInt(1).array(), sowt);
            byte[] mdhd = box("mdhd", fullBox(0, 0), java.nio.ByteBuffer.allocate(20).putInt(0).putInt(0).putInt(PCM_RATE).putInt(0)
                    .putShort((short) 0x55C4).putShort((short) 0).array());
            byte[] hdlr = box("hdlr", fullBox(0, 0), java.nio.ByteBuffer.allocate(20).putInt(0).put("soun".getBytes(StandardCharsets.US_ASCII))
                    .put(new byte[12]).array(), "Sound\0".getBytes(StandardCharsets.US_ASCII));
            byte[] tkhd = box("tkhd", fullBox(0, 3), java.nio.ByteBuffer.allocate(80).putInt(0).putInt(0).putInt(1).putInt(0).putInt(0)
                    .put(new byte[8]).putShort((short) 0).putShort((short) 0).putShort((short) 0x100).putShort((short) 0).put(m.array())
                    .putInt(0).putInt(0).array());
            byte[] mvhd = box("mvhd", fullBox(0, 0), java.nio.ByteBuffer.allocate(96).putInt(0).putInt(0).putInt(PCM_RATE).putInt(0)
                    .putInt(0x10000).putShort((short) 0x100).put(new byte[10]).put(m.array()).put(new byte[24]).putInt(2).array());
            byte[] trex = box("trex", fullBox(0, 0), java.nio.ByteBuffer.allocate(20).putInt(1).putInt(1).putInt(0).putInt(0).putInt(0).array());
            return concat(box("ftyp", "iso6".getBytes(StandardCharsets.US_ASCII), new byte[4], "iso6mp41".getBytes(StandardCharsets.US_ASCII)),
                    box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", box("stbl", stsd, emptyBox("stts"), emptyBox("stsc"),
                    box("stsz", fullBox(0, 0), new byte[8]), emptyBox("stco"))))), box("mvex", trex)));
        }

        /**
         * Media segment number {@code index} of {@link #mp4Init()}: the given number of seconds of silence, in
         * samples of 1024 frames, following the earlier segments.
         */
        private static byte[] mp4Segment(int index, long seconds) {
            int frames = (int) (seconds * PCM_RATE);
            int count = (frames + 1023) / 1024;
            byte[] moof = mp4Moof(index, frames, count, 0);
            moof = mp4Moof(index, frames, count, moof.length + 8);
            return concat(moof, box("mdat", new byte[frames * 2]));
        }

        private static byte[] mp4Moof(int index, int frames, int count, int dataOffset) {
            java.nio.ByteBuffer trun = java.nio.ByteBuffer.allocate(8 + count * 8).putInt(count).putInt(dataOffset);
            for (int i = 0; i < count; i++) {
                int n = Math.min(1024, frames - i * 1024);
                trun.putInt(n).putInt(n * 2);
            }
            long start = (long) index * SEGMENT_SECONDS * PCM_RATE;
            return box("moof", box("mfhd", fullBox(0, 0), java.nio.ByteBuffer.allocate(4).putInt(index + 1).array()),
                    box("traf", box("tfhd", fullBox(0, 0x20000), java.nio.ByteBuffer.allocate(4).putInt(1).array()),
                            box("tfdt", fullBox(1, 0), java.nio.ByteBuffer.allocate(8).putLong(start).array()),
                            box("trun", fullBox(0, 0x301), trun.array())));
        }

        private static byte[] box(String type, byte[]... content) {
            byte[] body = concat(content);
            return concat(java.nio.ByteBuffer.allocate(4).putInt(8 + body.length).array(), type.getBytes(StandardCharsets.US_ASCII), body);
        }

        /** A full box with no entries (its entry count 0), such as the sample tables a fragmented MP4 leaves empty. */
        private static byte[] emptyBox(String type) {
            return box(type, fullBox(0, 0), new byte[4]);
        }

        private static byte[] fullBox(int version, int flags) {
            return java.nio.ByteBuffer.allocate(4).putInt(version << 24 | flags).array();
        }

        private static byte[] concat(byte[]... parts) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (byte[] part : parts) out.writeBytes(part);
            return out.toByteArray();
        }
    }
}
