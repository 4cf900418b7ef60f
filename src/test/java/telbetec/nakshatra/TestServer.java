/*
 * Runs a JDK HttpServer on a free loopback port. Each request whose path does not end in .png is
 * recorded in lastRequest as method, URI and body, then answered with the current status and body
 * after delayMs. A .png path gets the fixed PNG after the same delay. The fields are volatile
 * because tests set them on their own thread while handler threads read them.
 */
package telbetec.nakshatra;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The web service for tests: answers on 127.0.0.1 with the status and body set, and a PNG for a .png path. */
class TestServer {
    final HttpServer server;
    volatile int status = 200;
    volatile String body = "";
    volatile long delayMs;
    volatile String lastRequest;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = PNG;
            if (!exchange.getRequestURI().getPath().endsWith(".png")) {
                // The request is recorded before the delay, so a test sees it even when the client
                // gives up waiting.
                lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                bytes = body.getBytes("UTF-8");
            }
            try {
                // The sleep comes before the headers are sent, so a delay longer than the client's
                // read time-out looks like a silent server.
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // A cached thread pool lets a delayed answer run alongside other requests, such as an
        // image fetch, instead of queuing them behind it.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** A 1x1 red PNG. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
