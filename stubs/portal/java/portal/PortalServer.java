// Stand-in for the utility's customer-portal server (the real one can't be had): a pure-JDK HTTPS
// server that serves the app's route_* paths read from res/values/routes.xml, keeps its state in
// memory (seeded from stubs/portal/data.json) and computes every answer from that state.
// This file is the core: start/reset, routing, sessions (PLAY_SESSION cookie), bodies and JSON.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PortalServer {

    /** A route's work: returns a JSON value (Map/List), raw bytes (PDF), a {@link Reply} or null. */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** open = reachable without a signed-in session. */
    record Route(Set<String> methods, boolean open, Handler handler) {
    }

    static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, Route> HANDLERS = new LinkedHashMap<>();
    private static final List<Object[]> TABLE = new ArrayList<>(); // {String[] template, Route}
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static HttpsServer server;
    static Map<String, Object> data;

    private PortalServer() {
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts the server once per JVM (idempotent); state comes from System property portal.data. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            SessionRoutes.register();
            AccountRoutes.register();
            PaymentRoutes.register();
            ProfileRoutes.register();
            UsageRoutes.register();
            ServiceRoutes.register();
            loadRoutes(Path.of(System.getProperty("portal.routes", "src/main/res/values/routes.xml")));
            load();

            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] pass = System.getProperty("portal.keystore.password", "changeit").toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("portal.keystore", "target/portal.jks"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", PortalServer::exchange);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "portal-worker");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("portal server failed to start", e);
        }
    }

    /** Reloads the in-memory state from the data file and ends every session. */
    public static synchronized void reset() {
        try {
            load();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends every session (as if each had expired) and keeps the state. */
    public static synchronized void expireSessions() {
        SESSIONS.clear();
    }

    /** The live state (users, accounts, documents...) so tests can see what a request changed. */
    public static synchronized Map<String, Object> state() {
        return data;
    }

    private static void load() throws IOException {
        String file = System.getProperty("portal.data", "stubs/portal/data.json");
        data = m(Json.parse(Files.readString(Path.of(file), StandardCharsets.UTF_8)));
        SESSIONS.clear();
    }

    private static void loadRoutes(Path file) throws IOException {
        Matcher mt = Pattern.compile("<string\\s+name=\"(route_\\w+)\"[^>]*>([^<]*)</string>")
                .matcher(Files.readString(file, StandardCharsets.UTF_8));
        TABLE.clear();
        while (mt.find()) {
            Route route = HANDLERS.get(mt.group(1));
            if (route == null) {
                System.err.println("portal: no handler for " + mt.group(1));
                continue;
            }
            TABLE.add(new Object[]{segments(mt.group(2).trim()), route});
        }
    }

    static void on(String name, String methods, boolean open, Handler handler) {
        HANDLERS.put(name, new Route(Set.of(methods.split(",")), open, handler));
    }

    // ---------------------------------------------------------------- request handling

    /** One request as a handler sees it. */
    static final class Req {
        final String method;
        final List<String> args;
        final HttpExchange ex;
        final byte[] body;
        Session session;
        Map<String, Object> user;
        private Map<String, String> form;
        final List<Object[]> files = new ArrayList<>(); // {String filename, byte[] content}

        Req(HttpExchange ex, List<String> args, byte[] body) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.args = args;
            this.body = body;
        }

        /** Path argument n (1-based, as %n$s in the route template). */
        String arg(int n) {
            return args.get(n - 1);
        }

        /** Form fields: url-encoded, or the text parts of a multipart body (files go to {@link #files}). */
        Map<String, String> form() {
            if (form != null) return form;
            form = new HashMap<>();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                Multipart.parse(type, body, form, files);
            } else {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    form.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return form;
        }

        /** A form field, trimmed; null when missing, empty or the text "null". */
        String field(String name) {
            String v = form().get(name);
            if (v == null) return null;
            v = v.trim();
            return v.isEmpty() || v.equals("null") ? null : v;
        }

        Map<String, Object> json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new LinkedHashMap<>() : m(Json.parse(text));
        }

        long userId() {
            return n(user.get("id"));
        }
    }

    /** A reply other than "200 + JSON". */
    record Reply(int status, Object body) {
    }

    /** A 4xx answer; body is an errors array [{source,message}] or, for forgot password, an object. */
    static final class Fail extends RuntimeException {
        final int status;
        final Object body;

        private static final long serialVersionUID = 1L;

        Fail(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    static Fail fail(int status, String source, String message) {
        return new Fail(status, List.of(obj("source", source, "message", message)));
    }

    /** Throws 400 with every collected field error, if any. */
    static void check(Map<String, String> errors) {
        if (errors.isEmpty()) return;
        List<Object> list = new ArrayList<>();
        errors.forEach((k, v) -> list.add(obj("source", k, "message", v)));
        throw new Fail(400, list);
    }

    static final class Session {
        final String token;
        Long userId;
        Map<String, Object> signUp; // verified account of a sign-up in progress, then the new profile
        final Map<String, Integer> polls = new HashMap<>();
        final Map<String, String> authCodes = new HashMap<>(); // account -> payment authorization code

        Session(String token) {
            this.token = token;
        }
    }

    /** Starts a new session and sets its cookie on the reply. */
    static Session newSession(Req r, Long userId) {
        if (r.session != null) SESSIONS.remove(r.session.token);
        Session s = new Session(token(24));
        s.userId = userId;
        SESSIONS.put(s.token, s);
        r.session = s;
        r.ex.getResponseHeaders().add("Set-Cookie", "PLAY_SESSION=" + s.token + "; Path=/");
        return s;
    }

    static void endSessions(long userId) {
        SESSIONS.values().removeIf(s -> s.userId != null && s.userId == userId);
    }

    static void endSession(Session s) {
        if (s != null) SESSIONS.remove(s.token);
    }

    private static Session findSession(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("PLAY_SESSION")) {
                    Session s = SESSIONS.get(kv[1]);
                    if (s == null) continue;
                    return s;
                }
            }
        }
        return null;
    }

    private static void exchange(HttpExchange ex) throws IOException {
        int status;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            Object result;
            try {
                synchronized (PortalServer.class) {
                    result = dispatch(ex, body);
                }
                status = 200;
                if (result instanceof Reply reply) {
                    status = reply.status();
                    result = reply.body();
                }
            } catch (Fail f) {
                status = f.status;
                result = f.body;
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                result = List.of(obj("source", "server", "message", String.valueOf(e)));
            }
            if (result instanceof byte[] bytes) {
                out = bytes;
                type = "application/pdf";
            } else {
                out = Json.write(result == null ? new LinkedHashMap<>() : result).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        }
    }

    private static Object dispatch(HttpExchange ex, byte[] body) throws Exception {
        String[] path = segments(ex.getRequestURI().getPath());
        Route found = null;
        List<String> args = null;
        boolean pathMatched = false;
        int bestLiterals = -1;
        for (Object[] row : TABLE) {
            String[] tpl = (String[]) row[0];
            Route route = (Route) row[1];
            List<String> a = match(tpl, path);
            if (a == null) continue;
            pathMatched = true;
            int literals = tpl.length - a.size();
            if (route.methods().contains(ex.getRequestMethod()) && literals > bestLiterals) {
                found = route;
                args = a;
                bestLiterals = literals;
            }
        }
        if (found == null) {
            throw pathMatched ? fail(405, "method", "Method not allowed") : fail(404, "path", "Not found");
        }
        Req r = new Req(ex, args, body);
        r.session = findSession(ex);
        if (r.session != null && r.session.userId != null) {
            r.user = ProfileRoutes.user(r.session.userId);
            if (r.user == null || !b(r.user.get("active"))) {
                endSession(r.session);
                r.session = null;
                r.user = null;
            }
        }
        if (!found.open() && r.user == null) throw fail(401, "session", "Please sign in");
        return found.handler().handle(r);
    }

    /** Splits a path (request paths come percent-decoded) into segments. */
    private static String[] segments(String path) {
        return path.replaceAll("^/+|/+$", "").split("/", -1);
    }

    private static List<String> match(String[] tpl, String[] path) {
        if (tpl.length != path.length) return null;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < tpl.length; i++) {
            Matcher mt = Pattern.compile("%(\\d+)\\$s").matcher(tpl[i]);
            if (mt.matches()) {
                int n = Integer.parseInt(mt.group(1));
                while (args.size() < n) args.add(null);
                args.set(n - 1, path[i]);
            } else if (!tpl[i].equals(path[i])) {
                return null;
            }
        }
        return args;
    }

    // ---------------------------------------------------------------- state helpers

    @SuppressWarnings("unchecked")
    static Map<String, Object> m(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> l(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Object o) {
        return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
    }

    static double d(Object o) {
        return o == null ? 0 : ((Number) o).doubleValue();
    }

    static long n(Object o) {
        return o == null ? 0 : ((Number) o).longValue();
    }

    static boolean b(Object o) {
        return Boolean.TRUE.equals(o);
    }

    static String s(Object o) {
        return o == null ? null : o.toString();
    }

    static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** An ordered JSON object from key, value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static long nextId() {
        long id = n(data.get("nextId"));
        data.put("nextId", id + 1);
        return id;
    }

    static String token(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789abcdefghijkmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    static LocalDate today() {
        return LocalDate.now();
    }

    static LocalDate date(String text, String source) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException | NullPointerException e) {
            throw fail(400, source, "Invalid date: " + text);
        }
    }

    /** The signed-in user's account named by path argument n ("location-customer"). */
    static Map<String, Object> account(Req r, int n) {
        String name = r.arg(n);
        if (!l(r.user.get("accounts")).contains(name)) throw fail(404, "account", "Unknown account " + name);
        return AccountRoutes.byName(name);
    }

    // ---------------------------------------------------------------- PDF

    /** A one-page PDF with a title and text lines (real, viewable file; Helvetica, Latin-1). */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 56 780 Td (" + pdfText(title) + ") Tj /F1 11 Tf");
        for (String line : lines) text.append(" 0 -18 Td (").append(pdfText(line)).append(") Tj");
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) pdf.append(String.format(Locale.US, "%010d 00000 n \n", off));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    // ---------------------------------------------------------------- multipart

    /** multipart/form-data as MultipartFormRequest writes it (UTF-8 text parts, file1..fileN parts). */
    static final class Multipart {
        static void parse(String contentType, byte[] body, Map<String, String> fields, List<Object[]> files) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!bm.find()) return;
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + bm.group(1);
            for (String part : all.split(Pattern.quote(delimiter))) {
                if (part.startsWith("--") || part.isBlank()) continue;
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) continue;
                String head = part.substring(0, headEnd);
                String content = part.substring(headEnd + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (!name.find()) continue;
                if (file.find()) {
                    files.add(new Object[]{file.group(1), content.getBytes(StandardCharsets.ISO_8859_1)});
                } else {
                    fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
    }

    // ---------------------------------------------------------------- JSON

    /**
     * JSON read with org.json into plain values (objects -> LinkedHashMap, arrays -> ArrayList,
     * integers -> Long, decimals -> Double, null -> null) and written by hand.
     */
    static final class Json {
        static Object parse(String text) {
            try {
                return plain(new JSONTokener(text).nextValue());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        private static Object plain(Object v) {
            if (v instanceof JSONObject o) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String key = it.next();
                    map.put(key, plain(o.opt(key)));
                }
                return map;
            }
            if (v instanceof JSONArray a) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) list.add(plain(a.opt(i)));
                return list;
            }
            if (v instanceof Integer i) return i.longValue();
            return v == JSONObject.NULL ? null : v;
        }

        /** Doubles are always written with a decimal point (boxed Double setters reject integers). */
        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Map<?, ?> map) {
                sb.append('{');
                Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    quote(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    if (it.hasNext()) sb.append(',');
                }
                sb.append('}');
            } else if (v instanceof Collection<?> list) {
                sb.append('[');
                boolean first = true;
                for (Object o : list) {
                    if (!first) sb.append(',');
                    first = false;
                    write(o, sb);
                }
                sb.append(']');
            } else if (v instanceof Double) {
                double x = ((Number) v).doubleValue();
                sb.append(Double.isFinite(x) ? String.valueOf(x) : "null");
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                quote(v.toString(), sb);
            }
        }

        private static void quote(String s, StringBuilder sb) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> {
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                    }
                }
            }
            sb.append('"');
        }
    }

    /** One page of rows for a search body {dataLimit, dataOffset, dataOrder:"column_name,asc"}. */
    static Map<String, Object> page(List<Map<String, Object>> rows, Map<String, Object> search) {
        String[] order = s(search.get("dataOrder")).split(",");
        String key = Pattern.compile("_(\\w)").matcher(order[0].trim()).replaceAll(mr -> mr.group(1).toUpperCase(Locale.US));
        Comparator<Map<String, Object>> cmp = Comparator.comparing(x -> String.valueOf(x.get(key)));
        rows.sort(order.length > 1 && order[1].trim().equals("false") ? cmp.reversed() : cmp);
        return obj("rows", rows.stream().skip(Long.parseLong(s(search.get("dataOffset"))))
                .limit(Long.parseLong(s(search.get("dataLimit")))).toList());
    }
}
