/*
 * Answers HTTP requests on the loopback address for the download tests and records each request's
 * Accept header. The path chooses between a 404, a text/html page and an audio/mpeg body. Tests
 * tune the body, the gate and shortBy through volatile fields that the server's handler thread
 * reads for each request.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server on loopback for the tests: /audio/NAME.mp3 answers the body as audio/mpeg,
 * /page.html as text/html, anything else 404. With a gate, the body stops after its first
 * 2.5 MiB until the gate opens. With shortBy, the body ends that many bytes short of its length.
 */
final class LoopbackServer implements AutoCloseable {
    final HttpServer server;
    final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    volatile byte[] body = "ID3 test audio".getBytes();
    volatile CountDownLatch gate;
    volatile int shortBy;
    final CountDownLatch gateReached = new CountDownLatch(1);

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Logged before the path check, so 404 requests count too; a missing header is stored
            // as the string "null".
            acceptHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            boolean audio = path.startsWith("/audio/");
            if (!audio && !path.equals("/page.html")) {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            byte[] bytes = body;
            // The declared length is the body plus shortBy, so a positive shortBy promises bytes
            // that never arrive.
            exchange.sendResponseHeaders(200, bytes.length + shortBy);
            try (OutputStream out = exchange.getResponseBody()) {
                // 5 << 19 is 2,621,440 bytes, that is 2.5 MiB, so a gated body has to be longer
                // than that.
                int split = gate != null ? 5 << 19 : bytes.length;
                out.write(bytes, 0, split);
                // Flushed so the client gets the first part before the handler blocks on the gate.
                out.flush();
                if (gate != null) {
                    // Tells the waiting test that the first part has been sent.
                    gateReached.countDown();
                    gate.await();
                    out.write(bytes, split, bytes.length - split);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Opening the gate first releases a handler that is still blocked on it before the server
        // stops.
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
    }
}
