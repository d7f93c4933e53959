// Backend replacement for the app's server: the REST API under /api on 127.0.0.1:80 (http) and :443 (https), uploaded files under /files, socket.io on 127.0.0.2:80; state in memory.
package shobla.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Holds the whole backend state in static in-memory maps and lists, so a restart clears it. HTTP
 * requests go through handle, then parse, then route, which dispatches to one handler per
 * endpoint. Every route runs while holding LOCK. Ids for every kind of record come from the single
 * counter behind nextId.
 */
public class Server {
    /**
     * Shared mapper: it writes every JSON response in send and reads the purchase data in
     * verifyOrder.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Pattern of the created_at strings; time() applies it in the JVM's default zone.
     */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * 24 hours in milliseconds (86,400,000), the window of the one-free-post-a-day rule in canPost
     * and addPost.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * store() prepends this to file names and deletePhoto cuts exactly its length back off to find
     * the file, so both depend on photo URLs starting with it.
     */
    static final String FILES_URL = "http://api.example/files/";
    /**
     * Values accepted for provider in oauth; any other gives 422.
     */
    static final Set<String> PROVIDERS = Set.of("vk", "instagram", "twitter", "gplus", "fb");
    /**
     * Sentinel compared by identity in handle: a route returning it gets a 204 with no body.
     */
    static final Object NO_CONTENT = new Object();
    /**
     * Guards all the maps and lists below: handle runs route inside it, and the socket
     * authentication handler takes it for its token lookup.
     */
    static final Object LOCK = new Object();

    /**
     * Upload directory, set in main before any server starts; serveFile, store and deletePhoto
     * resolve names under it.
     */
    static Path files;
    /**
     * Used by sendMessage to push new-message events to the room a client joined on
     * authentication.
     */
    static SocketIOServer io;
    /**
     * One counter for users, photos, posts, conversations, messages and orders, so an id is unique
     * across all kinds; it is only advanced through nextId from route handlers, under LOCK.
     */
    static long lastId;

    /**
     * raisedAt is set by an upvote_profile purchase and leads the searchUsers order; lastPostAt
     * and postCredits drive canPost; age stays a string and is parsed only when filtering; blocked
     * holds the ids this user blocked.
     */
    static class User {
        long id, raisedAt, lastPostAt;
        String name, about, age, gender;
        double lat, lon;
        int postCredits;
        final Set<Long> blocked = new HashSet<>();
    }

    /**
     * main, square and list are file URLs; current marks the one photo shown as the profile
     * picture.
     */
    static class Photo { long id, userId; String main, square, list; boolean current; }

    /**
     * photoList is copied from the photo's list URL when the post is made, so it does not follow
     * later photo changes.
     */
    static class Post { long id, userId, createdAt; String body, photoList; double lat, lon; }

    /** A conversation between users a and b. */
    static class Conv {
        long id, a, b, lastAt;
        /**
         * Per-user ids: hiddenFor shows as is_hidden in companions, removedFor drops the
         * conversation from that user's list; sendMessage empties both.
         */
        final Set<Long> hiddenFor = new HashSet<>(), removedFor = new HashSet<>();
        /**
         * Example with a=3, b=7: other(3) gives 7 and other(7) gives 3; any id that is not a gives
         * b... rather, any id other than a gives a's partner only for b, and a for anything else,
         * e.g. other(5) gives 3.
         */
        long other(long me) { return me == a ? b : a; }
    }

    /**
     * read is set when the recipient fetches the conversation; deletedFor hides the message from
     * those users only.
     */
    static class Msg {
        long id, convId, from, to, createdAt;
        String body;
        boolean read;
        final Set<Long> deletedFor = new HashSet<>();
    }

    /**
     * key is what the client must send back as developerPayload in verifyOrder; paid makes the
     * order usable once.
     */
    static class Order { long id, userId; String key; boolean paid; }

    /**
     * Keyed by "provider token", so the same pair always maps to the same user.
     */
    static final Map<String, User> byLogin = new HashMap<>();
    /**
     * Every oauth call adds a new access token here; no shown code removes one, so earlier tokens
     * keep working.
     */
    static final Map<String, User> byToken = new HashMap<>();
    /**
     * Insertion order equals id order, which searchUsers uses as its tie-break.
     */
    static final Map<Long, User> users = new LinkedHashMap<>();
    static final Map<Long, Photo> photos = new LinkedHashMap<>();
    /**
     * Kept in creation order; searchPosts walks it backwards to list the newest first.
     */
    static final List<Post> posts = new ArrayList<>();
    static final Map<Long, Conv> convs = new LinkedHashMap<>();
    static final List<Msg> msgs = new ArrayList<>();
    static final Map<String, Order> orders = new HashMap<>();
    /**
     * Each entry is {reporter id, reported id, time in ms}.
     */
    static final List<long[]> abuses = new ArrayList<>();

    /**
     * code becomes the HTTP status and the message the error field of the response.
     */
    static class Err extends RuntimeException {
        final int code;
        Err(int code, String message) { super(message); this.code = code; }
    }

    /** One request: method, path segments after /api, merged query and form params, uploaded files. */
    static class Req {
        String method;
        /**
         * Path after /api/ with trailing slashes removed, split on '/': "users/12/block" gives
         * ["users", "12", "block"].
         */
        String[] seg;
        /**
         * Query parameters are read first and body parameters second, so a body value replaces a
         * query value with the same key.
         */
        final Map<String, String> p = new HashMap<>();
        /**
         * Multipart parts that carry a filename, by field name.
         */
        final Map<String, byte[]> files = new HashMap<>();
        /**
         * Set by route from access_token before any handler but oauth runs.
         */
        User me;

        /**
         * A blank value counts as missing, so need() rejects "  " just like an absent key.
         */
        String opt(String k) {
            String v = p.get(k);
            return v == null || v.trim().isEmpty() ? null : v;
        }

        String need(String k) {
            String v = opt(k);
            if (v == null) throw new Err(422, k + " is required");
            return v;
        }

        /**
         * Used for any whole-number parameter, including the age filters; a value like "12.5"
         * gives 422.
         */
        long id(String k) {
            try { return Long.parseLong(need(k).trim()); } catch (NumberFormatException e) { throw new Err(422, k + " must be a number"); }
        }

        double num(String k) {
            try { return Double.parseDouble(need(k).trim()); } catch (NumberFormatException e) { throw new Err(422, k + " must be a number"); }
        }
    }

    /**
     * args[0] is the base directory (default "target"), holding keystore.p12 and the files
     * directory created here. The socket server starts before the HTTP servers.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args.length > 0 ? args[0] : "target").toAbsolutePath();
        files = Files.createDirectories(base.resolve("files"));

        Configuration c = new Configuration();
        c.setHostname("127.0.0.2");
        c.setPort(80);
        c.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(c);
        // A client that authenticates joins room "user-<id>", which is how sendMessage reaches it.
        // A missing token is looked up as the text "null", which no issued token equals, so the
        // client gets unauthorized.
        io.addEventListener("authentication", Map.class, (client, data, ack) -> {
            Object token = data == null ? null : data.get("access_token");
            User u;
            synchronized (LOCK) { u = byToken.get(String.valueOf(token)); }
            if (u == null) {
                client.sendEvent("unauthorized");
            } else {
                client.joinRoom("user-" + u.id);
                client.sendEvent("authenticated", map("id", u.id));
            }
        });
        io.start();

        char[] pass = "changeit".toCharArray();
        // The same password unlocks the PKCS12 store and the keys in it; both are needed before
        // the SSL context can be built.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(base.resolve("keystore.p12"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Both servers listen on the loopback address only, with a connection backlog of 64.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
        // Both servers share one handler; each gets its own cached thread pool, but route calls
        // still run one at a time because of LOCK.
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", Server::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("shobla server: http 127.0.0.1:80, https 127.0.0.1:443, socket.io 127.0.0.2:80, files in " + files);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static void handle(HttpExchange ex) {
        try {
            // The raw path keeps percent escapes, so a segment like "12%33" is not numeric and
            // does not match a route.
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/files/") && ex.getRequestMethod().equals("GET")) {
                // File downloads skip parse and route and do not take LOCK.
                serveFile(ex, path.substring(7));
                return;
            }
            // "/api" with no slash after it, like any other prefix, gives 404.
            if (!path.startsWith("/api/")) throw new Err(404, "not found");
            // Trailing slashes are stripped, so "/api/users/" routes as "users".
            Req r = parse(ex, path.substring(5).replaceAll("/+$", ""));
            Object out;
            synchronized (LOCK) { out = route(r); }
            send(ex, out == NO_CONTENT ? 204 : 200, out);
        } catch (Err e) {
            // Err keeps its own status; any other failure becomes 500 with its text in error.
            send(ex, e.code, map("success", false, "error", e.getMessage()));
        } catch (Throwable e) {
            e.printStackTrace();
            send(ex, 500, map("success", false, "error", String.valueOf(e)));
        }
    }

    static void send(HttpExchange ex, int code, Object body) {
        // Closing the exchange in try-with-resources ends the response even when writing fails;
        // such failures are only printed.
        try (ex) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
            if (code == 204) {
                // A length of -1 tells HttpServer there is no body, as 204 requires.
                ex.sendResponseHeaders(204, -1);
                return;
            }
            byte[] b = JSON.writeValueAsBytes(body);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void serveFile(HttpExchange ex, String name) throws Exception {
        Path f = files.resolve(name);
        // The name may hold only letters, digits, dot, underscore and hyphen, so it cannot contain
        // a slash; anything else, or a missing file, gives 404.
        if (!name.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(f)) {
            send(ex, 404, map("success", false, "error", "not found"));
            return;
        }
        byte[] b = Files.readAllBytes(f);
        // Every stored file is served as image/jpeg, whatever was uploaded.
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, b.length);
        try (ex; OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static Req parse(HttpExchange ex, String path) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.seg = path.split("/");
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        // A missing header becomes the text "null", which is not multipart, so the body is read as
        // a form if non-empty.
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            // Extracts the boundary: "multipart/form-data; boundary=\"xyz\"" gives xyz, with
            // surrounding quotes dropped.
            multipart(body, type.replaceAll("(?i)^.*boundary=\"?([^\";]+)\"?.*$", "$1"), r);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), r.p);
        }
        return r;
    }

    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' gets an empty value; empty keys are skipped and a later duplicate
            // key replaces an earlier one.
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty()) into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        // URLDecoder turns '+' into a space and throws on a broken percent escape such as "%G1";
        // then the raw text is kept.
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** Splits a multipart/form-data body: parts with a filename go to r.files, the others to r.p. */
    static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // Trace for "--B\r\nContent-Disposition: form-data; name=\"x\"\r\n\r\nhi\r\n--B--": the
        // delimiter is found at 0, the head runs to the blank line, the content is "hi", and the
        // next delimiter is followed by "--", which ends the loop.
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" right after a delimiter marks the closing one.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            // A part whose header block does not end before the next delimiter stops parsing;
            // parts read so far are kept.
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            // Content stops before the CRLF that precedes each delimiter.
            int end = next - 2; // the CRLF before the next delimiter
            // Math.max keeps the range non-negative for a part with empty content.
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(end, headEnd + 4));
            String name = head.replaceAll("(?is)^.*?\\bname=\"([^\"]*)\".*$", "$1");
            // \b keeps name= from matching inside filename=, so the field name and the file test
            // do not mix.
            if (head.matches("(?is).*\\bfilename=.*")) r.files.put(name, content);
            else r.p.put(name, new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    /**
     * Plain byte search; gives -1 when b is not found from 'from' on, including when b is longer
     * than what remains.
     */
    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, Object> map(Object... kv) {
        // LinkedHashMap keeps the pairs in argument order in the JSON output; null values are kept
        // and written as null.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok() { return map("success", true); }

    static String time(long ms) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(TIME);
    }

    /**
     * Pre-increment, so the first id handed out is 1.
     */
    static long nextId() { return ++lastId; }

    // ---------------------------------------------------------------- routes

    static Object route(Req r) throws Exception {
        StringBuilder key = new StringBuilder(r.method).append(' ');
        List<Long> ids = new ArrayList<>();
        // Segments of 1 to 18 digits, which always fit in a long, become '#' in the key and go
        // into ids in order: DELETE /api/photos/42 gives "DELETE photos/#" with ids [42].
        for (int i = 0; i < r.seg.length; i++) {
            if (i > 0) key.append('/');
            if (r.seg[i].matches("\\d{1,18}")) {
                ids.add(Long.parseLong(r.seg[i]));
                key.append('#');
            } else {
                key.append(r.seg[i]);
            }
        }
        String k = key.toString();
        // oauth is the only route reached without an access token.
        if (k.equals("POST sessions/oauth")) return oauth(r);
        // access_token may come from the query or the body; when absent it is looked up as "null"
        // and gives 401.
        r.me = byToken.get(String.valueOf(r.p.get("access_token")));
        if (r.me == null) throw new Err(401, "invalid access_token");
        switch (k) {
            case "GET users": return searchUsers(r);
            case "GET users/#": return userJson(user(ids.get(0)));
            case "PUT users/#": return updateUser(r, ids.get(0));
            case "POST users/location": return location(r);
            case "POST users/#/block": return block(r, ids.get(0));
            case "POST users/#/abuse": return abuse(r, ids.get(0));
            // Counts only the reports the caller made against that user.
            case "GET users/#/abuse": return map("count", abuses.stream().filter(a -> a[0] == r.me.id && a[1] == ids.get(0)).count());
            case "GET users/current/can_send_post": return map("success", canPost(r.me));
            case "GET photos": return userPhotos(r);
            case "POST photos": return addPhoto(r);
            case "DELETE photos/#": return deletePhoto(r, ids.get(0));
            case "GET posts": return searchPosts(r);
            case "POST posts": return addPost(r);
            case "GET private_messages/companions": return companions(r);
            case "GET private_messages": return messages(r);
            case "POST private_messages": return sendMessage(r);
            case "DELETE private_messages/clear_conversation": return clearConversation(r);
            case "POST orders": return newOrder(r);
            case "POST orders/verify": return verifyOrder(r);
            default: throw new Err(404, "no route " + k);
        }
    }

    static User user(long id) {
        User u = users.get(id);
        if (u == null) throw new Err(404, "no user " + id);
        return u;
    }

    /**
     * Blocking works both ways: either user's block hides each from the other.
     */
    static boolean blocked(User a, User b) { return a.blocked.contains(b.id) || b.blocked.contains(a.id); }

    /**
     * Linear scan; null when the user has no current photo.
     */
    static Photo currentPhoto(User u) {
        for (Photo p : photos.values()) if (p.userId == u.id && p.current) return p;
        return null;
    }

    static String squareOf(User u) {
        Photo p = currentPhoto(u);
        // Falls back from square to list to main, giving null only when there is no current photo.
        return p == null ? null : p.square != null ? p.square : p.list != null ? p.list : p.main;
    }

    static Map<String, Object> photoUrls(User u) {
        Photo p = currentPhoto(u);
        return p == null ? null : map("main", p.main, "square", p.square, "list", p.list);
    }

    /** The fields of the app's User and Companion models (the session adds access_token). */
    static Map<String, Object> userJson(User u) {
        // photo is null for a user without a current photo.
        return map("id", u.id, "name", u.name, "about", u.about, "age", u.age, "gender", u.gender,
                "latitude", u.lat, "longitude", u.lon, "photo", photoUrls(u));
    }

    // ---- sessions and users

    static Object oauth(Req r) {
        String provider = r.need("provider"), token = r.need("token");
        if (!PROVIDERS.contains(provider)) throw new Err(422, "unknown provider " + provider);
        // The provider token serves only as a lookup key here: the same provider and token give
        // back the same user, a new pair makes a new user with only an id.
        User u = byLogin.get(provider + " " + token);
        if (u == null) {
            u = new User();
            u.id = nextId();
            users.put(u.id, u);
            byLogin.put(provider + " " + token, u);
        }
        // A fresh 32-hex-digit token per call; earlier tokens for the user stay in byToken.
        String access = UUID.randomUUID().toString().replace("-", "");
        byToken.put(access, u);
        return map("id", u.id, "name", u.name, "about", u.about, "age", u.age, "photo", photoUrls(u),
                "access_token", access, "gender", u.gender);
    }

    static Object updateUser(Req r, long id) {
        User u = user(id);
        if (u != r.me) throw new Err(403, "only the own profile can be changed");
        // Raw values, not opt(): an absent field leaves the profile unchanged, while an empty one
        // clears age or gender.
        String name = r.p.get("user[name]"), about = r.p.get("user[about]"), age = r.p.get("user[age]"),
                gender = r.p.get("user[gender]");
        // All checks run before any field is written, so a rejected request changes nothing.
        // Example: user[age]="13" gives 422, user[age]="" clears the age.
        if (name != null && name.trim().isEmpty()) throw new Err(422, "user[name] must not be empty");
        if (age != null && !age.trim().isEmpty() && parseAge(age) == null) throw new Err(422, "user[age] must be 14..120");
        if (gender != null && !gender.matches("m|f|")) throw new Err(422, "user[gender] must be m or f");
        if (name != null) u.name = name;
        if (about != null) u.about = about;
        if (age != null) u.age = age.trim().isEmpty() ? null : age.trim();
        if (gender != null) u.gender = gender.isEmpty() ? null : gender;
        return NO_CONTENT;
    }

    static Integer parseAge(String s) {
        try {
            int a = Integer.parseInt(s.trim());
            // Valid ages are 14 to 120 inclusive; anything else, including text that is not a
            // number, gives null.
            return a >= 14 && a <= 120 ? a : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The search filters shared by users and posts: by_gender, by_age_min, by_age_max, by_about (in text). */
    static class Filter {
        final String gender, about;
        final Long min, max;

        Filter(Req r) {
            gender = r.opt("by_gender");
            about = r.opt("by_about") == null ? null : r.opt("by_about").trim().toLowerCase();
            min = r.opt("by_age_min") == null ? null : r.id("by_age_min");
            max = r.opt("by_age_max") == null ? null : r.id("by_age_max");
        }

        boolean matches(User u, String text) {
            if (gender != null && !gender.equals(u.gender)) return false;
            Integer age = u.age == null ? null : parseAge(u.age);
            // With an age bound set, a user without a valid age never matches. Example with min 18
            // and max 30: age "25" passes, "31" and no age fail.
            if ((min != null || max != null) && age == null) return false;
            if ((min != null && age < min) || (max != null && age > max)) return false;
            // by_about is a case-insensitive substring test on the text built by text().
            return about == null || text.toLowerCase().contains(about);
        }
    }

    static String text(String... parts) {
        StringBuilder b = new StringBuilder();
        // Joins the non-null parts with newlines.
        for (String s : parts) if (s != null) b.append(s).append('\n');
        return b.toString();
    }

    static Object searchUsers(Req r) {
        Filter f = new Filter(r);
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            // The caller and users blocked in either direction are left out.
            if (u != r.me && !blocked(r.me, u) && f.matches(u, text(u.name, u.about))) found.add(u);
        }
        // Raised profiles first, newest raise leading; the rest (raisedAt 0) follow by descending
        // id, i.e. newest account first.
        found.sort(Comparator.comparingLong((User u) -> -u.raisedAt).thenComparingLong(u -> -u.id));
        List<Object> out = new ArrayList<>();
        for (User u : found) out.add(userJson(u));
        return out;
    }

    static Object location(Req r) {
        double lat = r.num("latitude"), lon = r.num("longitude");
        // Rejects |latitude| over 90 or |longitude| over 180 before writing either value.
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new Err(422, "latitude/longitude out of range");
        r.me.lat = lat;
        r.me.lon = lon;
        return ok();
    }

    static Object block(Req r, long id) {
        User u = user(id);
        if (u == r.me) throw new Err(422, "cannot block yourself");
        // Stored on the caller only; blocked() checks both sides. Blocking twice has no extra
        // effect.
        r.me.blocked.add(u.id);
        return ok();
    }

    static Object abuse(Req r, long id) {
        User u = user(id);
        if (u == r.me) throw new Err(422, "cannot report yourself");
        // Every call adds an entry, so repeated reports all count in GET users/#/abuse.
        abuses.add(new long[] {r.me.id, u.id, System.currentTimeMillis()});
        return ok();
    }

    // ---- photos

    static Map<String, Object> photoJson(Photo p) {
        return map("id", p.id, "main", p.main, "list", p.list, "square", p.square, "is_current", p.current);
    }

    static Object userPhotos(Req r) {
        User u = user(r.id("by_user_id"));
        List<Object> out = new ArrayList<>();
        // Photos in upload order, whichever user they belong to.
        for (Photo p : photos.values()) if (p.userId == u.id) out.add(photoJson(p));
        return out;
    }

    static Object addPhoto(Req r) throws Exception {
        byte[] main = r.files.get("photo[main]");
        if (main == null || main.length == 0) throw new Err(422, "photo[main] file is required");
        Photo p = new Photo();
        p.id = nextId();
        p.userId = r.me.id;
        p.main = store(p.id + "-main.jpg", main);
        // Without a square or list file, those URLs point at the main file rather than at a copy.
        p.square = r.files.containsKey("photo[square]") ? store(p.id + "-square.jpg", r.files.get("photo[square]")) : p.main;
        p.list = r.files.containsKey("photo[list]") ? store(p.id + "-list.jpg", r.files.get("photo[list]")) : p.main;
        // Only the exact value "true" makes the photo current.
        p.current = "true".equals(r.p.get("photo[is_current]"));
        // The new photo is not in the map yet, so only the user's earlier photos lose the flag.
        if (p.current) for (Photo o : photos.values()) if (o.userId == r.me.id) o.current = false;
        photos.put(p.id, p);
        return photoJson(p);
    }

    static String store(String name, byte[] data) throws Exception {
        // Overwrites any file with that name.
        Files.write(files.resolve(name), data);
        return FILES_URL + name;
    }

    static Object deletePhoto(Req r, long id) throws Exception {
        Photo p = photos.get(id);
        if (p == null) throw new Err(404, "no photo " + id);
        if (p.userId != r.me.id) throw new Err(403, "not your photo");
        photos.remove(id);
        // When square or list share the main URL, the later deleteIfExists calls find the file
        // already gone and do nothing. Deleting the current photo leaves the user without one.
        for (String url : new String[] {p.main, p.square, p.list}) Files.deleteIfExists(files.resolve(url.substring(FILES_URL.length())));
        return NO_CONTENT;
    }

    // ---- posts

    static boolean canPost(User u) {
        // lastPostAt starts at 0, so a first post is always allowed; after that a credit or 24
        // hours since the last post is needed.
        return u.postCredits > 0 || System.currentTimeMillis() - u.lastPostAt >= DAY;
    }

    static Object searchPosts(Req r) {
        Filter f = new Filter(r);
        List<Object> out = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post p = posts.get(i);
            User u = users.get(p.userId);
            // Posts by users blocked either way are skipped; the filter tests the author and
            // searches the post body plus the author's name and about.
            if (blocked(r.me, u) || !f.matches(u, text(p.body, u.name, u.about))) continue;
            // Newest post first, with created_at rendered by time().
            out.add(map("id", p.id, "body", p.body, "photo_list", p.photoList, "user_id", u.id, "user_name", u.name,
                    "user_gender", u.gender, "user_age", u.age, "created_at", time(p.createdAt),
                    "latitude", p.lat, "longitude", p.lon));
        }
        return out;
    }

    static Object addPost(Req r) {
        String body = r.need("post[body]");
        Photo photo = photos.get(r.id("post[photo_id]"));
        // All parameters are parsed before the photo checks, so a missing one gives 422 first.
        double lat = r.num("post[latitude]"), lon = r.num("post[longitude]");
        if (photo == null) throw new Err(422, "no such photo");
        if (photo.userId != r.me.id) throw new Err(403, "not your photo");
        if (!canPost(r.me)) throw new Err(403, "one post a day; buy add_post for more");
        long now = System.currentTimeMillis();
        // A credit is spent only inside the 24-hour window. Example: last post 10 hours ago with 1
        // credit gives a post and 0 credits; last post 25 hours ago is free and keeps the credits.
        if (now - r.me.lastPostAt < DAY) r.me.postCredits--;
        r.me.lastPostAt = now;
        Post p = new Post();
        p.id = nextId();
        p.userId = r.me.id;
        p.createdAt = now;
        p.body = body;
        // Copies the photo's list URL into the post.
        p.photoList = photo.list;
        p.lat = lat;
        p.lon = lon;
        posts.add(p);
        return map("success", true, "id", p.id);
    }

    // ---- private messages

    static Conv conv(User a, User b, boolean create) {
        for (Conv c : convs.values()) {
            // Finds the pair's conversation in either order, so there is at most one per pair when
            // it is created only here.
            if ((c.a == a.id && c.b == b.id) || (c.a == b.id && c.b == a.id)) return c;
        }
        if (!create) return null;
        Conv c = new Conv();
        c.id = nextId();
        c.a = a.id;
        c.b = b.id;
        convs.put(c.id, c);
        return c;
    }

    /**
     * encodeName is true for socket events, which carry the sender's name URL-encoded (a space
     * becomes '+'); HTTP responses carry it plain.
     */
    static Map<String, Object> messageJson(Msg m, boolean encodeName) {
        User from = users.get(m.from);
        String name = from.name == null ? "" : from.name;
        return map("id", m.id, "dialog_id", m.convId, "from_id", m.from,
                "from_name", encodeName ? URLEncoder.encode(name, StandardCharsets.UTF_8) : name,
                "from_photo", squareOf(from), "body", m.body, "created_at", time(m.createdAt));
    }

    static Object companions(Req r) {
        List<Conv> list = new ArrayList<>();
        for (Conv c : convs.values()) {
            // Conversations of the caller not removed for the caller and whose other user is not
            // blocked either way.
            if ((c.a == r.me.id || c.b == r.me.id) && !c.removedFor.contains(r.me.id) && !blocked(r.me, user(c.other(r.me.id)))) list.add(c);
        }
        // Most recent message first, then by descending conversation id.
        list.sort(Comparator.comparingLong((Conv c) -> -c.lastAt).thenComparingLong(c -> -c.id));
        List<Object> out = new ArrayList<>();
        for (Conv c : list) {
            User o = user(c.other(r.me.id));
            Msg last = null;
            boolean unread = false;
            // last ends as the latest message the caller has not deleted; is_new is true when any
            // such message to the caller is unread. body is "" when no message is left visible.
            for (Msg m : msgs) {
                if (m.convId != c.id || m.deletedFor.contains(r.me.id)) continue;
                last = m;
                unread |= m.to == r.me.id && !m.read;
            }
            out.add(map("id", c.id, "companion_id", o.id, "companion_name", o.name, "companion_photo", squareOf(o),
                    "companion_about", o.about, "companion_age", o.age, "is_sender", last != null && last.from == r.me.id,
                    "is_hidden", c.hiddenFor.contains(r.me.id), "is_new", unread, "body", last == null ? "" : last.body,
                    "companion_latitude", o.lat, "companion_longitude", o.lon));
        }
        return out;
    }

    static Object messages(Req r) {
        User o = user(r.id("by_companion_id"));
        Conv c = conv(r.me, o, false);
        List<Object> out = new ArrayList<>();
        // No conversation yet with that user gives an empty list, not 404.
        if (c == null) return out;
        // Newest first; fetching marks each message addressed to the caller as read, which is what
        // clears is_new in companions.
        for (int i = msgs.size() - 1; i >= 0; i--) {
            Msg m = msgs.get(i);
            if (m.convId != c.id || m.deletedFor.contains(r.me.id)) continue;
            if (m.to == r.me.id) m.read = true;
            out.add(messageJson(m, false));
        }
        return out;
    }

    static Object sendMessage(Req r) {
        String body = r.need("body");
        User o = user(r.id("companion_id"));
        if (o == r.me) throw new Err(422, "cannot write to yourself");
        if (blocked(r.me, o)) throw new Err(403, "blocked");
        Conv c = conv(r.me, o, true);
        Msg m = new Msg();
        m.id = nextId();
        m.convId = c.id;
        m.from = r.me.id;
        m.to = o.id;
        m.body = body;
        // The message time and the conversation's lastAt are the same instant, which orders
        // companions.
        m.createdAt = c.lastAt = System.currentTimeMillis();
        msgs.add(m);
        // Any new message brings a hidden or removed conversation back for both users.
        c.hiddenFor.clear();
        c.removedFor.clear();
        // Only the recipient's room gets the event; the sender learns the ids from the response.
        io.getRoomOperations("user-" + o.id).sendEvent("new-message", messageJson(m, true));
        return map("success", true, "id", m.id, "dialog_id", c.id);
    }

    static Object clearConversation(Req r) {
        User o = user(r.id("companion_id"));
        String hide = r.need("hide");
        if (!hide.matches("true|false")) throw new Err(422, "hide must be true or false");
        Conv c = conv(r.me, o, false);
        if (c == null) throw new Err(404, "no conversation with " + o.id);
        // Marks only the messages existing now as deleted for the caller; later messages stay
        // visible.
        for (Msg m : msgs) if (m.convId == c.id) m.deletedFor.add(r.me.id);
        c.hiddenFor.add(r.me.id);
        // hide=true only hides the conversation; hide=false also removes it from the caller's
        // companions until a new message arrives.
        if (hide.equals("false")) c.removedFor.add(r.me.id);
        return ok();
    }

    // ---- orders

    static Object newOrder(Req r) {
        Order o = new Order();
        o.id = nextId();
        o.userId = r.me.id;
        // This key must come back as developerPayload in the purchase data passed to verifyOrder.
        o.key = UUID.randomUUID().toString();
        orders.put(o.key, o);
        return map("id", o.id, "key", o.key);
    }

    static Object verifyOrder(Req r) {
        // data is the purchase JSON; signature must be present and is not read further here.
        String data = r.need("data");
        r.need("signature");
        JsonNode purchase;
        try { purchase = JSON.readTree(data); } catch (Exception e) { throw new Err(422, "data is not JSON"); }
        if (purchase == null || !purchase.isObject()) throw new Err(422, "data is not a JSON object");
        Order o = orders.get(purchase.path("developerPayload").asText());
        // The payload must name an order that exists and is not paid yet, so each order can be
        // redeemed once.
        if (o == null || o.paid) throw new Err(422, "developerPayload is not an open order");
        if (o.userId != r.me.id) throw new Err(403, "not your order");
        // A missing purchaseState reads as 0, which counts as paid.
        if (purchase.path("purchaseState").asInt(0) != 0) throw new Err(422, "purchase is not paid");
        String sku = purchase.path("productId").asText();
        // add_post adds one post credit; upvote_profile sets raisedAt to now, moving the caller to
        // the top of searchUsers.
        if (sku.equals("add_post")) r.me.postCredits++;
        else if (sku.equals("upvote_profile")) r.me.raisedAt = System.currentTimeMillis();
        else throw new Err(422, "unknown productId " + sku);
        // Set only after the SKU was accepted, so an unknown productId leaves the order open.
        o.paid = true;
        return ok();
    }
}
