// Stand-in for the crash-report server (errorhandler.php), which cannot be had here.
// Run: java stubs/CrashReportServer.java <port>
// Listens on loopback, decodes each form POST, prints its fields and answers 200.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class CrashReportServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("POST " + exchange.getRequestURI());
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                System.out.println(URLDecoder.decode(field[0], StandardCharsets.UTF_8) + ": "
                        + URLDecoder.decode(field.length > 1 ? field[1] : "", StandardCharsets.UTF_8));
            }
            System.out.flush();
            byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + port + "/");
    }

}
