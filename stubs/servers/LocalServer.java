package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's outside servers, which can't be had here: one small HTTP server on this
 * machine that does their part from what the app sends. The app reaches it through its settings
 * (the serviceURL of the services_configuration, services_logging and services_cloudstorage
 * stores; Auth's SERVICE_AUTHENTICATION_URL), which the start command and the tests point at
 * {@link #url()}.
 * <ul>
 * <li>POST /auth/graphql: the auth service's Authorize and Token queries. A token is issued only
 * for a code whose challenge matches the verifier sent with it.</li>
 * <li>POST /v2/sync/: the configuration sync. With a valid token, it packs the published
 * configuration of each requested domain whose checksum the caller doesn't have into a zip, and
 * answers the zip's download link.</li>
 * <li>GET /downloads/NAME: downloads (sync packs, package updates put there with
 * {@link #publish}).</li>
 * <li>PUT /storage/BUCKET/KEY: the cloud storage bucket.</li>
 * <li>POST /events: the event log; takes a batch (JSON array) of events.</li>
 * </ul>
 * Its state lives in a folder: domains/, downloads/, storage/ and events.jsonl.
 */
public final class LocalServer {
    /** The auth challenge's salt, the value that the app's configuration holds. */
    public static final String CHALLENGE_SALT = "YOUR_CHALLENGE_SALT";

    public final File root;
    /** Lifetime of the access tokens issued from now on, in seconds. */
    public volatile long tokenLifetime = 3600;
    private final HttpServer server;
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    private LocalServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static LocalServer start(File root) throws IOException {
        return new LocalServer(root);
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Publishes a domain's configuration; syncs hand it out from now on. */
    public void publishDomain(String domain, JSONObject configuration) throws IOException {
        write(new File(root, "domains/" + domain + ".json"), configuration.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Puts a file up for download and returns its address. */
    public String publish(String name, byte[] data) throws IOException {
        write(new File(root, "downloads/" + name), data);
        return url() + "/downloads/" + name;
    }

    /** A file stored in the bucket, at BUCKET/KEY. */
    public File stored(String path) {
        return new File(root, "storage/" + path);
    }

    /** The events that the event log took, in order. */
    public List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        File log = new File(root, "events.jsonl");
        for (String line : log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>()) {
            events.add(new JSONObject(line));
        }
        return events;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            byte[] body = read(exchange.getRequestBody());
            if (method.equals("POST") && path.equals("/auth/graphql")) {
                reply(exchange, 200, auth(new JSONObject(new String(body, StandardCharsets.UTF_8))));
            } else if (method.equals("POST") && path.equals("/v2/sync/")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                Long expiry = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
                if (expiry == null || expiry < System.currentTimeMillis() / 1000) {
                    reply(exchange, 401, "{\"error\":\"invalid token\"}");
                } else {
                    reply(exchange, 200, sync(new JSONObject(new String(body, StandardCharsets.UTF_8))));
                }
            } else if (method.equals("GET") && path.startsWith("/downloads/")) {
                File file = inside("downloads", path.substring("/downloads/".length()));
                if (file.isFile()) {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                } else {
                    reply(exchange, 404, "{\"error\":\"not found\"}");
                }
            } else if (method.equals("PUT") && path.startsWith("/storage/")) {
                write(inside("storage", path.substring("/storage/".length())), body);
                reply(exchange, 200, new JSONObject().put("stored", path.substring("/storage/".length())).put("size", body.length).toString());
            } else if (method.equals("POST") && path.equals("/events")) {
                reply(exchange, 200, events(new JSONArray(new String(body, StandardCharsets.UTF_8))));
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            reply(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String auth(JSONObject request) throws Exception {
        String query = request.getString("query");
        JSONObject input = request.getJSONObject("variables").getJSONObject("input");
        if (query.contains("authorize(")) {
            JSONObject answer = new JSONObject().put("status", "INVALID_REQUEST");
            if (!input.optString("framework_id").isEmpty() && input.optString("code_challenge").length() == 64) {
                String code = UUID.randomUUID().toString();
                codes.put(code, input);
                answer.put("status", "OK").put("authorization_code", code);
            }
            return new JSONObject().put("data", new JSONObject().put("authorize", answer)).toString();
        }
        if (query.contains("token(")) {
            JSONObject authorize = codes.remove(input.optString("authorization_code"));
            JSONObject answer = new JSONObject().put("status", "INVALID_GRANT");
            if (authorize != null && authorize.getString("code_challenge").equals(sha256(authorize.getString("identifiers")
                    + authorize.getString("framework_id") + authorize.getString("timestamp") + CHALLENGE_SALT
                    + input.optString("code_verifier")))) {
                String token = UUID.randomUUID().toString();
                long lifetime = tokenLifetime;
                tokens.put(token, System.currentTimeMillis() / 1000 + lifetime);
                answer.put("status", "OK").put("access_token", token).put("expires_in", lifetime);
            }
            return new JSONObject().put("data", new JSONObject().put("token", answer)).toString();
        }
        throw new IllegalArgumentException("unknown query");
    }

    private String sync(JSONObject request) throws Exception {
        JSONArray domains = request.getJSONArray("domains");
        JSONObject checksums = request.optJSONObject("checksums");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        int packed = 0;
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i = 0; i < domains.length(); i++) {
                File published = inside("domains", domains.getString(i) + ".json");
                if (!published.isFile()) {
                    continue;
                }
                byte[] content = Files.readAllBytes(published.toPath());
                String checksum = sha256(new String(content, StandardCharsets.UTF_8));
                if (checksums != null && checksum.equals(checksums.optString(domains.getString(i)))) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(published.getName()));
                out.write(new JSONObject(new String(content, StandardCharsets.UTF_8)).put("__checksum", checksum).toString().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
                packed++;
            }
        }
        String link = packed == 0 ? "" : publish("sync-" + UUID.randomUUID() + ".zip", zip.toByteArray());
        return new JSONObject().put("data", new JSONObject().put("link", link)).toString();
    }

    private String events(JSONArray batch) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.getJSONObject(i);
            if (event.optString("event_type").isEmpty() || event.optString("event_id").isEmpty()) {
                throw new IllegalArgumentException("event " + i + " has no event_type or event_id");
            }
            lines.append(event).append('\n');
        }
        synchronized (this) {
            root.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(root, "events.jsonl"), true)) {
                out.write(lines.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return new JSONObject().put("accepted", batch.length()).toString();
    }

    /** A file under the folder, refusing names that would leave it. */
    private File inside(String folder, String name) throws IOException {
        File dir = new File(root, folder).getCanonicalFile();
        File file = new File(dir, URLDecoder.decode(name, "UTF-8")).getCanonicalFile();
        if (!file.getPath().startsWith(dir.getPath() + File.separator)) {
            throw new IOException("outside " + folder + ": " + name);
        }
        return file;
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
