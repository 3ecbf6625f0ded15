/*
 * Tests create one instance, build request URLs with url(), compare received bytes against
 * audio(name), and call stop() when done. Each request runs answer() on a pooled thread, which
 * picks the content type from the path suffix. The shared latch holds slow.mp3 mid-body until
 * release().
 */
package com.zenleren.classic_country_music_app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A local HTTP server for the tests on 127.0.0.1 and an ephemeral port: NAME.mp3 answers audio
 * bytes, slow.mp3 sends its first bytes and the rest only after release(), page.html answers HTML,
 * anything else 404.
 */
final class TrackServer {
    private final HttpServer server;
    /**
     * One-shot latch: once counted down, every later slow.mp3 request sends its whole body at
     * once.
     */
    private final CountDownLatch released = new CountDownLatch(1);

    TrackServer() throws IOException {
        // Port 0 lets the OS pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        // A cached pool keeps a slow.mp3 handler blocked on the latch from stalling other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    static byte[] audio(String name) {
        return ("audio of " + name).getBytes(StandardCharsets.UTF_8);
    }

    void release() {
        released.countDown();
    }

    void stop() {
        // Releasing first lets a held slow.mp3 handler finish rather than wait out its timeout.
        release();
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        // page.html gets the same "audio of page.html" bytes, only labelled as HTML.
        byte[] body = audio(name);
        boolean slow = name.equals("slow.mp3");
        if (name.endsWith(".html")) {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        }
        else if (name.endsWith(".mp3")) {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        }
        else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The full length is declared up front: "audio of slow.mp3" is 17 bytes, so 4 go now and
        // 13 after release.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, slow ? 4 : body.length);
            out.flush();
            if (slow) {
                // The await result is ignored, so after ten seconds the rest is written anyway.
                released.await(10, TimeUnit.SECONDS);
                out.write(body, 4, body.length - 4);
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
