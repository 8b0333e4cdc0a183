package standin;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.file.*;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.stream.Stream;

/**
 * Stand-in for Dropbox's API servers (api.dropboxapi.com, content.dropboxapi.com; see stubs/hosts):
 * the routes the Dropbox SDK calls here, for one account with files in a folder, which only the
 * token given at the start reaches. Usage: DropboxStandIn TOKEN FOLDER
 */
public class DropboxStandIn {
    /** Listings come in pages, small ones here. */
    private static final int PAGE = 3;
    private static final String ACCOUNT = "{\"account_id\": \"dbid:" + "0".repeat(35) + "\", \"name\": {\"given_name\": \"S\","
            + " \"surname\": \"I\", \"familiar_name\": \"S\", \"display_name\": \"S I\", \"abbreviated_name\": \"SI\"},"
            + " \"email\": \"stand-in@localhost\", \"email_verified\": true, \"disabled\": false, \"locale\": \"en\","
            + " \"referral_link\": \"https://localhost/\", \"is_paired\": false, \"account_type\": {\".tag\": \"basic\"},"
            + " \"root_info\": {\".tag\": \"user\", \"root_namespace_id\": \"1\", \"home_namespace_id\": \"1\"}}";

    private final String token;
    private final Path root;

    private DropboxStandIn(String token, Path root) {
        this.token = token;
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        start(args[0], Path.of(args[1]));
        System.out.println("Dropbox stand-in on 127.0.0.2:443, files in " + Path.of(args[1]).toAbsolutePath());
    }

    public static void start(String token, Path root) throws Exception {
        Files.createDirectories(root);
        Https.start("127.0.0.2", new DropboxStandIn(token, root)::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // the content routes take their argument in a header, the others in the body
        String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JsonElement parsed = JsonParser.parseString(header != null ? header : new String(exchange.getRequestBody().readAllBytes()));
        JsonObject arg = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        String path = arg.has("path") ? arg.get("path").getAsString() : "";
        String[] cursor = arg.has("cursor") ? arg.get("cursor").getAsString().split(":", 2) : new String[] {"0", path};
        Path file = find(cursor[1]);
        String route = exchange.getRequestURI().getPath();
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "invalid_access_token/", "{\".tag\": \"invalid_access_token\"}");
        } else if (route.equals("/2/users/get_current_account")) {
            Https.json(exchange, 200, ACCOUNT);
        } else if (route.equals("/2/files/upload")) {
            Files.createDirectories(file.getParent());
            // Ignores the mode argument and always overwrites, whereas Dropbox's default add mode
            // will not replace an existing file.
            Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
            Https.json(exchange, 200, metadata(file));
        } else if (route.equals("/2/files/create_folder_v2")) {
            if (Files.exists(file)) {
                // Reported as a folder conflict even when a file is in the way, where Dropbox
                // reports a file conflict.
                error(exchange, 409, "path/conflict/folder/", "{\".tag\": \"path\", \"path\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \"folder\"}}}");
                return;
            }
            JsonObject metadata = metadata(Files.createDirectories(file));
            metadata.remove(".tag");
            Https.json(exchange, 200, Https.object("metadata", metadata));
        } else if (!Files.exists(file) || route.equals("/2/files/download") && Files.isDirectory(file)) {
            error(exchange, 409, "path/not_found/", "{\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}");
        } else if (route.equals("/2/files/download")) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file).toString());
            Https.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        } else if (route.startsWith("/2/files/list_folder")) {
            List<Path> children;
            try (Stream<Path> files = Files.list(file)) {
                children = files.sorted().toList();
            }
            // Cursors here hold an offset and a path, so list_folder/continue only pages through
            // the listing as it is now and never reports later changes, as Dropbox's does once
            // has_more is false; the recursive argument is ignored.
            int from = Integer.parseInt(cursor[0]);
            JsonArray entries = new JsonArray();
            for (Path child : children.subList(from, Math.min(from + PAGE, children.size()))) entries.add(metadata(child));
            Https.json(exchange, 200, Https.object("entries", entries, "cursor", (from + PAGE) + ":" + cursor[1], "has_more", from + PAGE < children.size()));
        } else if (route.equals("/2/files/delete_v2") && !file.equals(root)) {
            JsonObject metadata = metadata(file);
            try (Stream<Path> files = Files.walk(file)) {
                for (Path each : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(each);
            }
            Https.json(exchange, 200, Https.object("metadata", metadata));
        } else {
            error(exchange, 400, "unknown route", "{\".tag\": \"other\"}");
        }
    }

    /** Dropbox paths ignore case: the file whose path matches, or where a new one goes. */
    private Path find(String path) throws IOException {
        Path at = root;
        for (String part : path.split("/")) {
            Path exact = at.resolve(part);
            if (!part.isEmpty() && !Files.exists(exact) && Files.isDirectory(at)) {
                try (Stream<Path> files = Files.list(at)) {
                    exact = files.filter(p -> p.getFileName().toString().equalsIgnoreCase(part)).findFirst().orElse(exact);
                }
            }
            at = exact;
        }
        return at;
    }

    private JsonObject metadata(Path file) throws IOException {
        String display = "/" + root.relativize(file).toString().replace('\\', '/');
        // The id hashes the lower-cased path, so it changes when a file moves, unlike Dropbox's
        // ids, which follow the file.
        JsonObject metadata = Https.object(".tag", Files.isDirectory(file) ? "folder" : "file", "name", file.getFileName().toString(),
                "id", "id:" + Integer.toHexString(display.toLowerCase().hashCode()), "path_lower", display.toLowerCase(), "path_display", display);
        if (Files.isRegularFile(file)) {
            long modified = Files.getLastModifiedTime(file).toMillis();
            String time = Instant.ofEpochMilli(modified).truncatedTo(ChronoUnit.SECONDS).toString();
            metadata.addProperty("client_modified", time);
            metadata.addProperty("server_modified", time);
            metadata.addProperty("rev", String.format("%016x", modified));
            metadata.addProperty("size", Files.size(file));
        }
        return metadata;
    }

    private static void error(HttpExchange exchange, int status, String summary, String error) throws IOException {
        Https.json(exchange, status, "{\"error_summary\": \"" + summary + "\", \"error\": " + error + "}");
    }
}
