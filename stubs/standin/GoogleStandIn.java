package standin;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import java.util.stream.Stream;

/**
 * Stand-in for Google's sign-in and Drive servers (oauth2.googleapis.com, www.googleapis.com; see
 * stubs/hosts): device sign-in, token grants, Drive v3 files and about, on files in a folder. A
 * Drive folder is a sub-folder, named by its id; a file's id encodes its folder and name. A user
 * code is approved at https://oauth2.googleapis.com/device?user_code=CODE. Any client may sign in;
 * tokens last while the stand-in runs. Usage: GoogleStandIn FOLDER
 */
public class GoogleStandIn {
    private final Path root;
    /** device code: client id, user code */
    private final Map<String, List<String>> deviceCodes = new ConcurrentHashMap<>();
    private final Set<String> approvedUserCodes = ConcurrentHashMap.newKeySet();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();

    private GoogleStandIn(Path root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]));
        System.out.println("Google stand-in on 127.0.0.3:443, Drive folders in " + Path.of(args[0]).toAbsolutePath());
    }

    public static void start(Path root) throws Exception {
        Files.createDirectories(root);
        Https.start("127.0.0.3", new GoogleStandIn(root)::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.equals("/device")) {
            String userCode = query.getOrDefault("user_code", "");
            boolean known = deviceCodes.values().stream().anyMatch(code -> code.get(1).equals(userCode)) && approvedUserCodes.add(userCode);
            Https.reply(exchange, known ? 200 : 404, "text/plain", ((known ? "Approved " : "Unknown code ") + userCode).getBytes());
        } else if (path.equals("/device/code") || path.equals("/token")) {
            Map<String, String> request = form(new String(exchange.getRequestBody().readAllBytes()));
            String clientId = request.getOrDefault("client_id", "");
            JsonObject answer = JsonParser.parseString(path.equals("/token") ? token(request, clientId) : deviceCode(clientId)).getAsJsonObject();
            String error = answer.has("error") ? answer.get("error").getAsString() : "";
            Https.json(exchange, error.isEmpty() ? 200 : error.equals("authorization_pending") ? 428 : 400, answer);
        } else {
            drive(exchange, path, query);
        }
    }

    private String deviceCode(String clientId) {
        if (clientId.isEmpty()) return "{\"error\": \"invalid_client\"}";
        String deviceCode = UUID.randomUUID().toString();
        String userCode = deviceCode.substring(0, 4).toUpperCase() + "-" + deviceCode.substring(4, 8).toUpperCase();
        deviceCodes.put(deviceCode, List.of(clientId, userCode));
        // expires_in is never enforced: a device code here stays valid until used, where Google's
        // expire.
        return Https.object("device_code", deviceCode, "user_code", userCode, "verification_url", "https://oauth2.googleapis.com/device",
                "expires_in", 1800, "interval", 5).toString();
    }

    private String token(Map<String, String> request, String clientId) {
        String refreshToken = request.getOrDefault("refresh_token", "");
        String grant = request.getOrDefault("grant_type", "");
        if (grant.equals("urn:ietf:params:oauth:grant-type:device_code")) {
            List<String> code = deviceCodes.get(request.getOrDefault("device_code", ""));
            // Only the client id is compared; the client_secret that Google requires here is
            // ignored.
            if (code == null || !code.get(0).equals(clientId)) return "{\"error\": \"invalid_grant\"}";
            if (!approvedUserCodes.remove(code.get(1))) return "{\"error\": \"authorization_pending\"}";
            deviceCodes.remove(request.get("device_code"));
            refreshToken = "1//" + UUID.randomUUID();
            refreshTokens.put(refreshToken, clientId);
        } else if (!grant.equals("refresh_token")) {
            return "{\"error\": \"unsupported_grant_type\"}";
        } else if (!clientId.equals(refreshTokens.get(refreshToken))) {
            return "{\"error\": \"invalid_grant\", \"error_description\": \"Token has been expired or revoked.\"}";
        }
        String accessToken = "ya29." + UUID.randomUUID();
        accessTokens.put(accessToken, System.currentTimeMillis() + 3_600_000);
        return Https.object("access_token", accessToken, "expires_in", 3599, "token_type", "Bearer", "refresh_token", refreshToken).toString();
    }

    private void drive(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Long expiry = accessTokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""));
        String method = exchange.getRequestMethod();
        Path file = path.startsWith("/drive/v3/files/") ? find(path.substring(16)) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            error(exchange, 401, "Request had invalid authentication credentials.");
        } else if (path.equals("/drive/v3/about")) {
            Https.json(exchange, 200, "{\"user\": {\"displayName\": \"Stand In\"}}");
        } else if (path.equals("/drive/v3/files")) {
            // Only the 'ID' in parents part of q is honoured; other conditions, paging and the
            // fields parameter are ignored, so every child comes back with every field.
            Matcher parent = Pattern.compile("'([^']+)' in parents").matcher(query.getOrDefault("q", ""));
            JsonArray files = new JsonArray();
            try (Stream<Path> children = Files.list(parent.find() ? root.resolve(parent.group(1)) : root)) {
                for (Path child : children.toList()) files.add(metadata(child));
            }
            Https.json(exchange, 200, Https.object("files", files));
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
            // multipart: the JSON metadata (name, parents), then the content; ISO-8859-1 keeps each byte a char
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // Only multipart uploads are parsed; Drive's media-only and resumable upload types are
            // not.
            String[] parts = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)
                    .split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)));
            JsonObject request = JsonParser.parseString(new String(partBody(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            Path folder = root.resolve(request.getAsJsonArray("parents").get(0).getAsString());
            if (!Files.isDirectory(folder)) {
                error(exchange, 404, "File not found: " + folder.getFileName());
            } else {
                // A name already in the folder is overwritten and keeps its id, whereas Drive
                // would add a second file with that name.
                Https.json(exchange, 200, metadata(Files.write(folder.resolve(request.get("name").getAsString()), partBody(parts[2]))));
            }
        } else if (file == null) {
            error(exchange, 404, "File not found: " + path);
        } else if (method.equals("DELETE")) {
            // Files.delete refuses a folder that still holds files, whereas Drive deletes a folder
            // with its contents.
            Files.delete(file);
            Https.reply(exchange, 204, "text/plain", new byte[0]);
        } else if ("media".equals(query.get("alt"))) {
            Https.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        } else {
            Https.json(exchange, 200, metadata(file));
        }
    }

    private static byte[] partBody(String part) {
        return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A folder or a file by its id, or null. */
    private Path find(String id) {
        try {
            Path file = Files.isDirectory(root.resolve(id)) ? root.resolve(id) : root.resolve(new String(Base64.getUrlDecoder().decode(id)));
            return Files.exists(file) ? file : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private JsonObject metadata(Path file) throws IOException {
        boolean folder = Files.isDirectory(file);
        String name = file.getFileName().toString();
        // Every file is reported as application/zip whatever was uploaded, and a file's id is its
        // path in Base64, so it changes on rename, unlike Drive's ids.
        return Https.object("id", folder ? name : Base64.getUrlEncoder().encodeToString(root.relativize(file).toString().getBytes()),
                "name", name, "mimeType", folder ? "application/vnd.google-apps.folder" : "application/zip",
                "size", String.valueOf(Files.size(file)), "modifiedTime", Files.getLastModifiedTime(file).toInstant().toString());
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] nameValue = (pair + "=").split("=", 3);
            values.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        Https.json(exchange, status, Https.object("error", Https.object("code", status, "message", message)));
    }
}
