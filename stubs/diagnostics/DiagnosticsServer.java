// Stand-in for the diagnostics report server (https://diagnostics.example/api/diagnostico), which is
// not here: it listens on 127.0.0.1 on the port it is given, keeps the body of each
// POST /api/diagnostico as one file in the folder it is given, and answers 200.
// Run: java stubs/diagnostics/DiagnosticsServer.java PORT FOLDER
package diagnostics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public final class DiagnosticsServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Informes: http://127.0.0.1:" + server.getAddress().getPort()
                + "/api/diagnostico -> " + Paths.get(args[1]).toAbsolutePath());
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        Files.createDirectories(folder);
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/diagnostico", (HttpExchange exchange) -> {
            try (exchange) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                byte[] body = exchange.getRequestBody().readAllBytes();
                Files.write(folder.resolve(String.format("informe-%d-%d.txt",
                        System.currentTimeMillis(), count.incrementAndGet())), body);
                exchange.sendResponseHeaders(200, -1);
            }
        });
        server.start();
        return server;
    }
}
