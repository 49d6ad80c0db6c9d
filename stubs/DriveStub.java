// Stand-in, for runs and tests on this machine only: one HTTPS server on localhost playing Microsoft's
// sign-in service (MSAL's ADFS endpoints under /adfs/, signing in one test user at once) and Graph's
// drive API (under /v1.0, kept in memory). Its certificate is made by keytool on the first start.
// Run: java -cp <gson jar> stubs/DriveStub.java PORT MAIL [KEYSTORE, default target/localhost.p12]
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves, over HTTPS on localhost, the sign-in endpoints MSAL uses under /adfs/ and the Graph
 * drive calls the library makes under /v1.0. Items are kept in memory, in a map of paths guarded
 * by one lock, and every drive request needs a bearer token that this server issued.
 */
public class DriveStub {

    static final Gson GSON = new Gson();
    static final char[] PASSWORD = "changeit".toCharArray();
    static final String ROOT_REFERENCE = "/drive/root:";

    static class Item {
        final String id = UUID.randomUUID().toString();
        String modified = OffsetDateTime.now().toString();
        byte[] data; // null for a folder
    }

    static String mail;
    static String base;
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Items by path: "" is the root, "/a/b" an item */
    static final Map<String, Item> items = new TreeMap<>();
    static final Map<String, String> sessionPaths = new HashMap<>();
    static final Map<String, byte[]> sessionData = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        mail = args[1];
        base = "https://localhost:" + port;
        File keystore = new File(args.length > 2 ? args[2] : "target/localhost.p12");
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
                    "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
                    .inheritIO().start().waitFor();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        items.put("", new Item());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception ex) {
                ex.printStackTrace();
                send(exchange, 500, error("generalException", String.valueOf(ex)));
            }
        });
        server.start();
        System.out.println("DriveStub ready on " + base);
    }

    static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("/adfs/oauth2/")) {
            signIn(exchange, path.substring("/adfs/oauth2/".length()), new String(body, StandardCharsets.UTF_8));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Upload URLs also need the bearer token here, whereas Graph's uploadUrl is
        // pre-authenticated and takes none.
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, error("InvalidAuthenticationToken", "Access token is empty or unknown."));
            return;
        }
        synchronized (items) {
            if (path.startsWith("/upload/")) {
                send(exchange, upload(exchange, path.substring("/upload/".length()), body));
            } else if (path.equals("/v1.0/me")) {
                send(exchange, 200, Map.of("mail", mail, "userPrincipalName", mail, "id", mail));
            } else if (path.equals("/v1.0/me/drive")) {
                // The quota total is fixed at 5 GiB, and used is the sum of stored file bytes,
                // unlike Graph, which reports the account's real quota.
                send(exchange, 200, Map.of("id", "drive", "quota", Map.of("total", 5L << 30, "used", size(""))));
            } else if (path.startsWith("/v1.0/me/drive/root")) {
                drive(exchange, method, path.substring("/v1.0/me/drive/root".length()), body);
            } else {
                send(exchange, 404, error("invalidRequest", "Unknown resource " + path));
            }
        }
    }

    /** Sign-in service: the test user is signed in at once, by every grant */
    static void signIn(HttpExchange exchange, String endpoint, String body) throws Exception {
        Map<String, String> form = form(endpoint.equals("authorize") ? exchange.getRequestURI().getRawQuery() : body);
        if (endpoint.equals("devicecode")) {
            // The code is never checked; the token endpoint grants a token on the first poll,
            // unlike the real service, which answers authorization_pending until the user enters
            // the code.
            String userCode = Integer.toString(100000 + (int) (Math.random() * 900000));
            send(exchange, 200, Map.of("device_code", UUID.randomUUID().toString(), "user_code", userCode,
                    "verification_uri", base + "/adfs/devicelogin", "interval", 1, "expires_in", 900,
                    "message", "To sign in, open " + base + "/adfs/devicelogin and enter the code " + userCode));
        } else if (endpoint.equals("token")) {
            String accessToken = UUID.randomUUID().toString();
            tokens.add(accessToken);
            long now = System.currentTimeMillis() / 1000;
            String claims = GSON.toJson(Map.of("sub", mail, "upn", mail, "aud", form.getOrDefault("client_id", ""),
                    "iss", base + "/adfs", "iat", now, "exp", now + 3600));
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            // The id token is unsigned (alg none), whereas Microsoft signs its tokens.
            String idToken = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
            send(exchange, 200, Map.of("token_type", "Bearer", "access_token", accessToken, "refresh_token", UUID.randomUUID().toString(),
                    "expires_in", 3600, "scope", form.getOrDefault("scope", ""), "id_token", idToken));
        } else if (endpoint.equals("authorize")) {
            // The signed-in answer reaches MSAL's listener as the form post it asked for
            String answer = "code=" + UUID.randomUUID() + "&state=" + form.get("state");
            // Posts the answer to the redirect URI itself, with no sign-in page, instead of the
            // browser doing so after the user signs in.
            HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(URI.create(form.get("redirect_uri")))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(answer)).build(), HttpResponse.BodyHandlers.discarding());
            send(exchange, 200, Map.of("signedIn", mail));
        } else {
            send(exchange, 404, error("invalid_request", "Unknown endpoint " + endpoint));
        }
    }

    /** Drive API below /me/drive/root: rest is "", "/children", ":/a%2Fb:" or ":/a%2Fb:/children"... */
    static void drive(HttpExchange exchange, String method, String rest, byte[] body) throws Exception {
        String path = "";
        if (rest.startsWith(":/")) {
            int end = rest.indexOf(':', 2);
            path = "/" + URLDecoder.decode(rest.substring(2, end), StandardCharsets.UTF_8);
            rest = rest.substring(end + 1);
        }
        boolean uploadSession = rest.equals("/microsoft.graph.createUploadSession");
        if (!items.containsKey(uploadSession ? parent(path) : path)) {
            send(exchange, 404, error("itemNotFound", "The resource could not be found."));
        } else if (rest.equals("/children") && method.equals("GET")) {
            String parent = path;
            List<Object> children = items.keySet().stream().filter(key -> !key.isEmpty() && parent(key).equals(parent))
                    .map(DriveStub::json).collect(Collectors.toList());
            // All children are sent in one response with no next-page link, unlike Graph, which
            // pages large folders.
            send(exchange, 200, Map.of("value", children));
        } else if (rest.equals("/children") && method.equals("POST")) {
            String folder = path + "/" + GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class).get("name").getAsString();
            items.putIfAbsent(folder, new Item());
            send(exchange, 201, json(folder));
        } else if (uploadSession) {
            String session = UUID.randomUUID().toString();
            sessionPaths.put(session, path);
            sessionData.put(session, new byte[0]);
            send(exchange, 200, Map.of("uploadUrl", base + "/upload/" + session,
                    "expirationDateTime", OffsetDateTime.now().plusHours(1).toString()));
        } else if (rest.isEmpty() && method.equals("PATCH")) {
            JsonObject patch = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            String name = patch.has("name") ? patch.get("name").getAsString() : name(path);
            String parent = patch.has("parentReference")
                    ? patch.getAsJsonObject("parentReference").get("path").getAsString().substring(ROOT_REFERENCE.length())
                    : parent(path);
            if (!items.containsKey(parent)) {
                send(exchange, 404, error("itemNotFound", "The destination could not be found."));
                return;
            }
            String moved = parent + "/" + name;
            for (String key : items.keySet().toArray(new String[0])) {
                if (key.equals(path) || key.startsWith(path + "/")) {
                    items.put(moved + key.substring(path.length()), items.remove(key));
                }
            }
            items.get(moved).modified = OffsetDateTime.now().toString();
            send(exchange, 200, json(moved));
        } else if (rest.isEmpty() && method.equals("GET")) {
            send(exchange, 200, json(path));
        } else {
            send(exchange, 400, error("invalidRequest", method + " " + rest));
        }
    }

    /** A chunk of an upload session, "Content-Range: bytes FIRST-LAST/TOTAL" */
    static Object[] upload(HttpExchange exchange, String session, byte[] chunk) {
        String path = sessionPaths.get(session);
        if (path == null || !items.containsKey(parent(path))) {
            return new Object[] {404, error("itemNotFound", "The upload session or its folder could not be found.")};
        }
        String[] range = exchange.getRequestHeaders().getFirst("Content-Range").replace("bytes ", "").split("[-/]");
        long total = Long.parseLong(range[2]);
        byte[] data = Arrays.copyOf(sessionData.get(session), (int) (Long.parseLong(range[0]) + chunk.length));
        System.arraycopy(chunk, 0, data, (int) Long.parseLong(range[0]), chunk.length);
        if (data.length < total) {
            sessionData.put(session, data);
            return new Object[] {202, Map.of("nextExpectedRanges", List.of(data.length + "-"))};
        }
        sessionPaths.remove(session);
        sessionData.remove(session);
        Item file = new Item();
        file.data = data;
        items.put(path, file);
        return new Object[] {201, json(path)};
    }

    static Map<String, Object> json(String path) {
        Item item = items.get(path);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", item.id);
        json.put("name", path.isEmpty() ? "root" : name(path));
        json.put("size", size(path));
        json.put("lastModifiedDateTime", item.modified);
        json.put("parentReference", Map.of("path", ROOT_REFERENCE + (path.isEmpty() ? "" : parent(path))));
        if (item.data == null) {
            json.put("folder", Map.of("childCount", items.keySet().stream().filter(key -> !key.isEmpty() && parent(key).equals(path)).count()));
        } else {
            json.put("file", Map.of("mimeType", "application/octet-stream"));
        }
        return json;
    }

    static long size(String path) {
        return items.entrySet().stream().filter(entry -> entry.getValue().data != null
                && (entry.getKey().equals(path) || entry.getKey().startsWith(path + "/")))
                .mapToLong(entry -> entry.getValue().data.length).sum();
    }

    static String parent(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    static Map<String, Object> error(String code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    static void send(HttpExchange exchange, Object[] answer) throws IOException {
        send(exchange, (Integer) answer[0], answer[1]);
    }

    static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
