package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Stand-in for a Discord webhook: plain HTTP on a loopback port; it prints each message it gets
 * and answers 204. Point discordWebhookUrl at http://127.0.0.1:PORT/. Usage: DiscordStandIn PORT
 */
public class DiscordStandIn {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), System.out::println);
    }

    public static HttpServer start(int port, Consumer<String> out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            out.accept(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
