// Stand-in for the Modrinth API: a small HTTP server on loopback answering the project-versions request.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

public class ModrinthStandIn {

    /** Starts the server on 127.0.0.1 (port 0 picks a free one); versions are listed newest first. */
    public static HttpServer start(int port, String... versions) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < versions.length; i++)
            json.append(i == 0 ? "" : ",").append("{\"version_number\":\"").append(versions[i]).append("\"}");
        byte[] body = json.append("]").toString().getBytes(StandardCharsets.UTF_8);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // Any project id gets the same list and the query string is ignored, unlike Modrinth,
            // which answers per project and filters by its loaders and game_versions parameters.
            boolean ok = exchange.getRequestMethod().equals("GET")
                    && exchange.getRequestURI().getPath().matches("/project/[^/]+/version");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            if (ok)
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Usage: port version... (newest first). */
    public static void main(String[] args) throws IOException {
        String[] versions = Arrays.copyOfRange(args, 1, args.length);
        HttpServer server = start(Integer.parseInt(args[0]), versions);
        System.out.println("Modrinth stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving "
                + Arrays.toString(versions));
    }
}
