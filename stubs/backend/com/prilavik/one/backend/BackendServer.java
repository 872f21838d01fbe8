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
    private final MediaRoutes media;

    @SuppressWarnings("unchecked")
    private BackendServer(int port, String dataText) throws IOException {
        Map<String, Object> data = Json.parseObject(dataText);
        tenant = (Map<String, Object>) data.get("Tenant");
        users = (List<Map<String, Object>>) data.get("Users");
        terms = (List<Map<String, Object>>) data.get("Terms");
        Map<String, Object> tokens = (Map<String, Object>) data.getOrDefault("Tokens", Map.of());
        tokenLifetimeSeconds = ((Number) tokens.getOrDefault("LifetimeSeconds", 3600L)).longValue();
        contentAccessSeconds = ((Number) tokens.getOrDefault("ContentAccessAllowedFor", 86400L)).longValue();
        media = new MediaRoutes(data);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.createContext("/media/", media::handle);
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
        final byte[] bytes;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            // From the raw target: URI would read "//api/v2/..." (a base URL ending in "/") as a host.
            String raw = ex.getRequestURI().toString();
            int qm = raw.indexOf('?');
            String rawPath = (qm < 0 ? raw : raw.substring(0, qm)).replaceAll("/+", "/");
            path = URI.create(rawPath).getPath().trim().replaceAll("^/|/$", "");
            query = parseForm(qm < 0 ? null : raw.substring(qm + 1));
            bytes = ex.getRequestBody().readAllBytes();
            body = new String(bytes, StandardCharsets.UTF_8);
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

    // ---- media area: video, audio, in-app browser pages and downloads, social posts ----

    /**
     * The media of the seed data's "Media" section and the social posts. Under /api/...: GET video/token
     * (a token for the video streams, bound to the sign-in), POST and GET video/progress/{videoId}[/{seconds}]
     * (the last position a user reported), POST social/post {message, type}, POST social/PostMultipart
     * (file, ngStatusUpdate, ActivityType) and GET social/posts (newest first). Under /media/ (its own
     * context, as it answers bytes): video/{id}/index.m3u8 and its segments with ?token= (an HLS stream of
     * ADTS AAC silence as long as the video), audio/{id}.wav (a tone of the given length and pitch),
     * pages/{name} (HTML) and files/{name} (a download), the last three for the bearer token.
     */
    private final class MediaRoutes {
        private static final int SEGMENT_SECONDS = 2;
        private final Map<String, Map<String, Object>> videos = new LinkedHashMap<>();
        private final Map<String, Map<String, Object>> audio = new LinkedHashMap<>();
        private final Map<String, Map<String, Object>> pages = new LinkedHashMap<>();
        private final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
        private final Map<String, Session> videoTokens = new HashMap<>();
        private final List<Map<String, Object>> posts = new java.util.ArrayList<>();

        @SuppressWarnings("unchecked")
        MediaRoutes(Map<String, Object> data) {
            Map<String, Object> m = (Map<String, Object>) data.getOrDefault("Media", Map.of());
            index(m.get("Videos"), "Id", videos);
            index(m.get("Audio"), "Id", audio);
            index(m.get("Pages"), "Name", pages);
            index(m.get("Files"), "Name", files);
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
            String body = new String(q.bytes, StandardCharsets.ISO_8859_1);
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

        /** The /media/ context: streams, pages and files, answered as bytes. */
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
                        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:"
                                + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
                        for (int i = 0; i < segments; i++) {
                            long length = Math.min(SEGMENT_SECONDS, seconds - (long) i * SEGMENT_SECONDS);
                            m.append("#EXTINF:").append(length).append(".0,\nsegment").append(i).append(".aac?token=")
                                    .append(q.query.get("token")).append('\n');
                        }
                        bytes = m.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
                    } else if (p[3].matches("segment\\d+\\.aac") && Integer.parseInt(p[3].replaceAll("\\D", "")) < segments) {
                        int i = Integer.parseInt(p[3].replaceAll("\\D", ""));
                        type = "audio/aac";
                        bytes = adtsSilence(Math.min(SEGMENT_SECONDS, seconds - (long) i * SEGMENT_SECONDS));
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
                } else if (p.length == 3 && p[1].equals("pages") && (item = pages.get(p[2])) != null) {
                    if (viaHeader == null) {
                        status = 401;
                    } else {
                        type = "text/html; charset=utf-8";
                        bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(String.valueOf(item.get("Title")))
                                + "</title></head><body><h1>" + esc(String.valueOf(item.get("Title"))) + "</h1>" + item.get("Html")
                                + "</body></html>").getBytes(StandardCharsets.UTF_8);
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

        /**
         * ADTS frames of AAC-LC silence, mono at 16 kHz (1024 samples a frame): each frame is the 7-byte
         * header and one channel element without spectral data, then the end element.
         */
        private static byte[] adtsSilence(long seconds) {
            int frames = (int) Math.ceil(seconds * 16000 / 1024.0);
            byte[] payload = {0, 0, 0, 7};
            int length = 7 + payload.length;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int i = 0; i < frames; i++) {
                // sync word, MPEG-4, no CRC; AAC LC, 16 kHz (index 8), one channel; frame length; VBR fullness
                out.write(0xFF);
                out.write(0xF1);
                out.write(0x60);
                out.write(0x40 | ((length >> 11) & 0x3));
                out.write((length >> 3) & 0xFF);
                out.write(((length & 0x7) << 5) | 0x1F);
                out.write(0xFC);
                out.write(payload, 0, payload.length);
            }
            return out.toByteArray();
        }
    }
}
