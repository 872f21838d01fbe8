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
    private final CardStore cardStore;

    @SuppressWarnings("unchecked")
    private BackendServer(int port, String dataText) throws IOException {
        Map<String, Object> data = Json.parseObject(dataText);
        tenant = (Map<String, Object>) data.get("Tenant");
        users = (List<Map<String, Object>>) data.get("Users");
        terms = (List<Map<String, Object>>) data.get("Terms");
        Map<String, Object> tokens = (Map<String, Object>) data.getOrDefault("Tokens", Map.of());
        tokenLifetimeSeconds = ((Number) tokens.getOrDefault("LifetimeSeconds", 3600L)).longValue();
        contentAccessSeconds = ((Number) tokens.getOrDefault("ContentAccessAllowedFor", 86400L)).longValue();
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
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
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
        Answer a;
        try {
            a = route(new Req(ex));
        } catch (RuntimeException e) {
            e.printStackTrace();
            a = new Answer(e instanceof IllegalArgumentException ? 400 : 500, "text/plain", String.valueOf(e));
        }
        if (logRequests) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + a.status);
        byte[] bytes = a.body.getBytes(StandardCharsets.UTF_8);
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
        Answer card = cardStore.route(q, api);
        if (card != null) return card;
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
     * listed for it in CardMethods on the card's Data and hands them back as MethodParams.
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
            if (get && api.equals("cards/search")) return search(q);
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

        /** GET cards/search/?q=..&count=..&skip=..: {Count, List} of the open cards whose title or data holds q. */
        private Answer search(Req q) {
            String text = q.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            List<Map<String, Object>> hits = new ArrayList<>();
            for (Map<String, Object> c : newestFirst()) {
                String searched = (c.get("Title") + " " + c.get("Data")).toLowerCase(Locale.ROOT);
                if (isOpen(c) && searched.contains(text)) hits.add(c);
            }
            int skip = Math.min(hits.size(), Integer.parseInt(q.query.getOrDefault("skip", "0")));
            List<Map<String, Object>> page = hits.subList(skip, Math.min(hits.size(), skip + count(q, hits.size())));
            return json(200, Map.of("Count", hits.size(), "List", page));
        }

        /** POST cards/dismiss/{id}: records the dismissal; true. */
        private Answer dismiss(String id) {
            Map<String, Object> card = find(cards, "Id", id);
            if (card == null) return empty(404);
            card.put("State", 1L);
            return new Answer(200, "application/json", "true");
        }

        /** POST execute/method for a card (CardId > 0): {MethodParams} of the method; else null. */
        @SuppressWarnings("unchecked")
        private Answer execute(Req q) {
            Map<String, Object> body = Json.parseObject(q.body);
            Map<String, Object> card = find(cards, "Id", String.valueOf(body.get("CardId")));
            if (card == null) return null;
            Map<String, Object> values = (Map<String, Object>) methods.get(String.valueOf(body.get("MethodName")));
            if (values == null) {
                return json(200, Map.of("Error", Map.of("Message", "Unknown method " + body.get("MethodName"), "StatusCode", "404")));
            }
            ((Map<String, Object>) card.computeIfAbsent("Data", k -> new LinkedHashMap<>())).putAll(values);
            return json(200, Map.of("MethodParams", values));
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
}
