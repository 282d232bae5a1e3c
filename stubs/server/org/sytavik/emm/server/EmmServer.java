// Stands in for the EMM server: a plain stand-in for tests and the example, not the real server.
// It runs inside the caller's JVM on 127.0.0.1 and answers from the request and from what its
// admin (a test or the example) set through the public methods below.
//
// Certificates (made once with keytool; read by path relative to the project root):
//   S='-keyalg RSA -keysize 2048 -validity 36500 -startdate 2020/01/01 -storetype PKCS12'; D=stubs/server/certs
//   keytool -genkeypair $S -alias server -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 \
//       -keystore $D/server.p12 -storepass emm-server
//   keytool -genkeypair $S -alias emm-app-client -dname CN=emm-app-client \
//       -keystore assets/widget/wgtRes/clientCertificate.p12 -storepass emm-client
//   keytool -genkeypair $S -alias emm-user -dname CN=emm-user -keystore $D/userCert.p12 -storepass emm-user
//   keytool -exportcert -rfc -alias <alias> -keystore <store> -storepass <pass> -file <alias>.pem  (each of the 3)
//   keytool -importcert -noprompt -alias server -file server.pem -storetype PKCS12 \
//       -keystore $D/servertrust.p12 -storepass emm-server     (trust store for clients checking the server)
//   keytool -importcert -noprompt -alias <emm-app-client|emm-user> -file <alias>.pem -storetype PKCS12 \
//       -keystore $D/clienttrust.p12 -storepass emm-server     (the two client certificates the server trusts)
package org.sytavik.emm.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class EmmServer {
    public static final int HTTP_PORT = 18089;
    public static final int HTTPS_PORT = 18443;
    static final String CERTS = "stubs/server/certs/";
    static final String APP_IN = "/emmbase/appIn/";
    static final String PATCH = "/emmbase/patch/";
    static final String CERT_DOWNLOAD = "/emmbase/emm/certManage/downLoadCert";
    static final String IP_INFO = "/service/getIpInfo2.php";
    static final String JSON = "application/json;charset=utf-8";

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();

    // Records of what came in.
    private final List<String> requests = new ArrayList<>();
    private final List<Object[]> headerLog = new ArrayList<>(); // {path, Headers}
    private final List<String> clientCertificates = new ArrayList<>();
    private final List<String> startRecords = new ArrayList<>();
    private final List<String> uploadedLines = new ArrayList<>();
    private final List<String> errorLines = new ArrayList<>();
    private final List<String> freedStrategies = new ArrayList<>();
    // What the admin set.
    private final Map<String, Map<String, String>> policies = new HashMap<>();
    private final Map<String, String> loginProperty = new LinkedHashMap<>();
    private final Map<String, String[]> locations = new HashMap<>();
    private final Map<String, byte[]> patches = new HashMap<>();
    private final Map<String, String> checkCodes = new HashMap<>(); // check code -> user name
    private int startStatus;
    private String startBody;
    private String uploadStatus;
    private int cutAfter = -1;
    // Accounts and codes.
    private final Map<String, Map<String, String>> accounts = new HashMap<>(); // login name -> fields
    private final Map<String, String> tokens = new HashMap<>();                // access token -> login name
    private final Map<String, String> deviceUsers = new HashMap<>();           // soft token -> login name
    private final Map<String, String> validateCodes = new HashMap<>();         // soft token -> code
    private final Map<String, Object[]> pendingBinds = new HashMap<>();        // soft token -> {code, user, fields}
    private String lastBindCode;

    public EmmServer(int httpPort, int httpsPort) throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        pool = Executors.newFixedThreadPool(6, r -> {
            Thread t = new Thread(r, "emm-server-stub");
            t.setDaemon(true);
            return t;
        });
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(CERTS + "server.p12", "emm-server"), "emm-server".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore(CERTS + "clienttrust.p12", "emm-server"));
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setNeedClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
        }
        // The dispatcher threads inherit the daemon flag of the thread that starts the servers.
        Thread starter = new Thread(() -> { http.start(); https.start(); });
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private static KeyStore keyStore(String path, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    public void stop() { http.stop(0); https.stop(0); pool.shutdownNow(); }

    // ---- admin API -------------------------------------------------------------------------

    public synchronized void setPolicy(String appId, Map<String, String> fields) {
        policies.put(appId, new LinkedHashMap<>(fields));
    }

    public synchronized void clearPolicies() { policies.clear(); }

    /** Start records get exactly this raw reply; {@code setStartReply(0, null)} goes back to normal. */
    public synchronized void setStartReply(int httpStatus, String rawBody) {
        startStatus = httpStatus;
        startBody = rawBody;
    }

    /** Report uploads answer {"status":s} and are not recorded; null goes back to normal. */
    public synchronized void setUploadStatus(String status) { uploadStatus = status; }

    public synchronized void setLoginProperty(Map<String, String> fields) {
        loginProperty.clear();
        loginProperty.putAll(fields);
    }

    public synchronized void setLocation(String address, String country, String region, String city) {
        locations.put(address, new String[] {country, region, city});
    }

    /** A random check code that downloads userCert.p12. */
    public synchronized String issueCheckCode(String userName) {
        String code = token();
        checkCodes.put(code, userName);
        return code;
    }

    public synchronized String addPatch(String name, byte[] bytes) {
        patches.put(name, bytes.clone());
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATCH + name;
    }

    /** The next patch download announces its full length but sends only n body bytes, then drops. */
    public synchronized void cutNextPatchDownloadAfter(int n) { cutAfter = n; }

    public synchronized String validateCodeFor(String softToken) { return validateCodes.get(softToken); }

    public synchronized String lastBindCode() { return lastBindCode; }

    /** The user bound to a device soft token by bindUserRelation, or null. */
    public synchronized String boundUser(String softToken) { return deviceUsers.get(softToken); }

    /** The kept fields of an account (registration fields plus confirmed bound fields), or null. */
    public synchronized Map<String, String> accountFields(String loginName) {
        Map<String, String> a = accounts.get(loginName);
        return a == null ? null : new LinkedHashMap<>(a);
    }

    public synchronized List<String> requests() { return new ArrayList<>(requests); }
    public synchronized List<String> clientCertificates() { return new ArrayList<>(clientCertificates); }
    public synchronized List<String> startRecords() { return new ArrayList<>(startRecords); }
    public synchronized List<String> uploadedLines() { return new ArrayList<>(uploadedLines); }
    public synchronized List<String> errorLines() { return new ArrayList<>(errorLines); }
    public synchronized List<String> freedStrategies() { return new ArrayList<>(freedStrategies); }

    /** A header of the latest request whose path contains pathPart, or null. */
    public synchronized String lastHeader(String pathPart, String headerName) {
        for (int i = headerLog.size() - 1; i >= 0; i--) {
            if (((String) headerLog.get(i)[0]).contains(pathPart)) {
                return ((Headers) headerLog.get(i)[1]).getFirst(headerName);
            }
        }
        return null;
    }

    /** Back to the state right after construction. */
    public synchronized void reset() {
        List.of(requests, headerLog, clientCertificates, startRecords, uploadedLines, errorLines,
                freedStrategies).forEach(List::clear);
        List.of(policies, loginProperty, locations, patches, checkCodes, accounts, tokens, deviceUsers,
                validateCodes, pendingBinds).forEach(Map::clear);
        startStatus = 0;
        cutAfter = -1;
        startBody = uploadStatus = lastBindCode = null;
    }

    // ---- transport -------------------------------------------------------------------------

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String contentRange;
        int cut = -1;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Reply(int status, String json) { this(status, JSON, json.getBytes(StandardCharsets.UTF_8)); }
        Reply(String json) { this(200, json); }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply r;
            synchronized (this) {
                requests.add(method + " " + path);
                Headers h = new Headers();
                h.putAll(ex.getRequestHeaders());
                headerLog.add(new Object[] {path, h});
                if (ex instanceof HttpsExchange) {
                    X509Certificate c = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
                    clientCertificates.add(c.getSubjectX500Principal().getName());
                }
                try {
                    r = route(method, path, form(ex.getRequestURI().getRawQuery()), body, ex);
                } catch (RuntimeException e) {
                    r = new Reply(500, fail("stand-in error: " + e));
                }
            }
            if (r.contentRange != null) ex.getResponseHeaders().set("Content-Range", r.contentRange);
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            OutputStream out = ex.getResponseBody();
            if (r.cut >= 0 && r.cut < r.body.length) {
                out.write(r.body, 0, r.cut);
                out.flush();
                // Throwing out of the handler makes the server close the connection mid-body.
                throw new IOException("patch download cut after " + r.cut + " bytes");
            }
            out.write(r.body);
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> query, byte[] body, HttpExchange ex)
            throws IOException {
        if (path.equals(IP_INFO)) {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            String[] loc = locations.getOrDefault(ip, new String[] {"Unknown", "", ""});
            return new Reply("{\"code\":0,\"data\":{\"ip\":" + q(ip) + ",\"country\":" + q(loc[0])
                    + ",\"region\":" + q(loc[1]) + ",\"city\":" + q(loc[2]) + "}}");
        }
        if (path.equals(CERT_DOWNLOAD)) {
            String code = query.get("checkCode");
            if (code == null || !checkCodes.containsKey(code)) {
                return new Reply(404, null, new byte[0]);
            }
            return new Reply(200, "application/x-pkcs12", Files.readAllBytes(new File(CERTS + "userCert.p12").toPath()));
        }
        if (path.startsWith(PATCH)) {
            return patch(path.substring(PATCH.length()), ex.getRequestHeaders().getFirst("Range"));
        }
        if (!path.startsWith(APP_IN)) {
            return new Reply(404, fail("unknown path " + path));
        }
        String[] seg = path.substring(APP_IN.length()).split("/");
        String op = seg[0];
        String arg = seg.length > 1 ? seg[1] : "";
        String text = new String(body, StandardCharsets.UTF_8);
        Map<String, String> f = form(text);
        switch (op) {
            case "widgetStartup":
                return startRecord(text);
            case "registe": {
                String name = f.getOrDefault("loginName", "");
                if (name.isEmpty()) return new Reply(fail("loginName is empty"));
                if (accounts.containsKey(name)) return new Reply(fail("loginName " + name + " already exists"));
                accounts.put(name, new LinkedHashMap<>(f));
                return new Reply(okUser(name));
            }
            case "login":
            case "bindUserRelation": {
                String name = f.getOrDefault("loginName", "");
                Map<String, String> a = accounts.get(name);
                if (a == null || !a.get("password").equals(f.get("password"))) {
                    return new Reply(fail("wrong loginName or password"));
                }
                if (op.equals("bindUserRelation")) deviceUsers.put(arg, name);
                return new Reply(okUser(name));
            }
            case "ssoLogin": {
                String name = tokens.get(f.getOrDefault("accessToken", ""));
                return new Reply(name == null ? fail("accessToken is not valid") : okUser(name));
            }
            case "changePassword": {
                String name = f.getOrDefault("loginName", "");
                Map<String, String> a = accounts.get(name);
                if (a == null || !a.get("password").equals(f.get("oldPassword"))) {
                    return new Reply(fail("wrong loginName or oldPassword"));
                }
                String np = f.getOrDefault("newPassword", "");
                if (np.isEmpty()) return new Reply(fail("newPassword is empty"));
                a.put("password", np);
                return new Reply(okUser(name));
            }
            case "logout": {
                String name = tokens.remove(f.getOrDefault("accessToken", ""));
                return new Reply(name == null ? fail("accessToken is not valid") : ok(Map.of("loginName", name)));
            }
            case "validateCode": {
                if (arg.equals("getValidateCode")) {
                    String code = String.format("%04d", random.nextInt(10000));
                    validateCodes.put(query.getOrDefault("softToken", ""), code);
                    return new Reply(200, "image/jpeg", codeImage(code));
                }
                String code = validateCodes.get(arg);
                boolean good = code != null && code.equals(f.get("validateCode"));
                return new Reply(good ? ok(Map.of("softToken", arg)) : fail("validate code is wrong"));
            }
            case "bound": {
                String name = tokens.get(f.getOrDefault("accessToken", ""));
                if (name == null) return new Reply(fail("accessToken is not valid"));
                Map<String, String> fields = new LinkedHashMap<>(f);
                fields.remove("accessToken");
                lastBindCode = String.format("%06d", random.nextInt(1000000));
                pendingBinds.put(arg, new Object[] {lastBindCode, name, fields});
                return new Reply(ok(Map.of("message", "bind code sent")));
            }
            case "validateBindCode": {
                Object[] p = pendingBinds.get(arg);
                if (p == null || !p[0].equals(f.get("bindCode"))) return new Reply(fail("bind code is wrong"));
                pendingBinds.remove(arg);
                @SuppressWarnings("unchecked")
                Map<String, String> fields = (Map<String, String>) p[2];
                Map<String, String> a = accounts.get((String) p[1]);
                if (a != null) a.putAll(fields);
                return new Reply(ok(Map.of("loginName", (String) p[1])));
            }
            case "anEvent":
            case "anError": {
                if (uploadStatus != null) return new Reply("{\"status\":" + q(uploadStatus) + "}");
                for (String line : text.split("[\r\n]+")) {
                    if (!line.isBlank()) (op.equals("anEvent") ? uploadedLines : errorLines).add(line);
                }
                return new Reply("{\"status\":\"success\"}");
            }
            case "updateStrategy":
                freedStrategies.add(arg);
                return new Reply("{\"status\":\"ok\"}");
            default:
                if (arg.equals("form") && !op.isEmpty()) {
                    Map<String, String> info = map("appId", op, "needValidateCode", "false");
                    info.putAll(loginProperty);
                    return new Reply(ok(info));
                }
                return new Reply(404, fail("unknown path " + path));
        }
    }

    private Reply startRecord(String text) {
        startRecords.add(text);
        if (startBody != null || startStatus != 0) {
            return new Reply(startStatus == 0 ? 200 : startStatus, "text/plain;charset=utf-8",
                    (startBody == null ? "" : startBody).getBytes(StandardCharsets.UTF_8));
        }
        String[] fields = text.split(";", -1);
        // A report method is always stated; the sub-widget's thread reads it as a number.
        Map<String, String> m = map("status", "success", "reportMethod", "0");
        m.putAll(policies.getOrDefault(fields.length > 1 ? fields[1] : "", Map.of()));
        return new Reply(obj(m));
    }

    private Reply patch(String name, String range) {
        byte[] all = patches.get(name);
        if (all == null) return new Reply(404, null, new byte[0]);
        int cut = cutAfter;
        cutAfter = -1;
        Reply r;
        if (range != null && range.trim().matches("bytes=\\d+-\\d*")) {
            String[] se = range.trim().substring(6).split("-", -1);
            int start = Integer.parseInt(se[0].trim());
            int end = se.length > 1 && !se[1].isBlank() ? Math.min(Integer.parseInt(se[1].trim()), all.length - 1)
                    : all.length - 1;
            if (start >= all.length || start > end) {
                r = new Reply(416, null, new byte[0]);
                r.contentRange = "bytes */" + all.length;
                return r;
            }
            byte[] part = new byte[end - start + 1];
            System.arraycopy(all, start, part, 0, part.length);
            r = new Reply(206, "application/octet-stream", part);
            r.contentRange = "bytes " + start + "-" + end + "/" + all.length;
        } else {
            r = new Reply(200, "application/octet-stream", all.clone());
        }
        r.cut = cut;
        return r;
    }

    // ---- helpers ---------------------------------------------------------------------------

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** A fresh access token for the user, answered as {"status":"ok","info":{accessToken, loginName}}. */
    private String okUser(String name) {
        String t = token();
        tokens.put(t, name);
        return ok(map("accessToken", t, "loginName", name));
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static String ok(Map<String, String> info) {
        return "{\"status\":\"ok\",\"info\":" + obj(info) + "}";
    }

    private static String fail(String reason) {
        return "{\"status\":\"fail\",\"info\":" + q(reason) + "}";
    }

    private static String obj(Map<String, String> m) {
        StringBuilder s = new StringBuilder("{");
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (s.length() > 1) s.append(',');
            s.append(q(e.getKey())).append(':').append(q(e.getValue()));
        }
        return s.append('}').toString();
    }

    /** A JSON string literal. */
    static String q(String v) {
        if (v == null) return "null";
        StringBuilder s = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            switch (c) {
                case '"': s.append("\\\""); break;
                case '\\': s.append("\\\\"); break;
                case '\n': s.append("\\n"); break;
                case '\r': s.append("\\r"); break;
                case '\t': s.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') s.append(String.format("\\u%04x", (int) c));
                    else s.append(c);
            }
        }
        return s.append('"').toString();
    }

    /** application/x-www-form-urlencoded (UTF-8) fields; later duplicates win. */
    static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null) return m;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            try {
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException bad) {
                m.put(k, v);
            }
        }
        return m;
    }

    // Seven-segment masks, bit 0..6 = segments a (top), b, c, d (bottom), e, f, g (middle).
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** A small JPEG showing the digits as bars (no fonts needed). */
    static byte[] codeImage(String digits) throws IOException {
        int w = 14, h = 26, t = 3, gap = 8, margin = 8;
        BufferedImage img = new BufferedImage(margin * 2 + digits.length() * (w + gap) - gap, h + margin * 2,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < digits.length(); i++) {
            int m = SEGMENTS[digits.charAt(i) - '0'];
            int x = margin + i * (w + gap), y = margin, half = h / 2;
            if ((m & 1) != 0) g.fillRect(x, y, w, t);
            if ((m & 2) != 0) g.fillRect(x + w - t, y, t, half);
            if ((m & 4) != 0) g.fillRect(x + w - t, y + half, t, h - half);
            if ((m & 8) != 0) g.fillRect(x, y + h - t, w, t);
            if ((m & 16) != 0) g.fillRect(x, y + half, t, h - half);
            if ((m & 32) != 0) g.fillRect(x, y, t, half);
            if ((m & 64) != 0) g.fillRect(x, y + half - t / 2, w, t);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Runs the stand-in on the standard ports until the process is stopped. */
    public static void main(String[] args) throws Exception {
        new EmmServer(HTTP_PORT, HTTPS_PORT);
        System.out.println("EMM stand-in on http://127.0.0.1:" + HTTP_PORT + " and https://127.0.0.1:" + HTTPS_PORT);
        Thread.currentThread().join();
    }
}
