/*
 * Runs a small HTTP server on a free local port, serving fixed replies per path and optionally
 * pausing mid-body until a test releases a latch.
 */
package com.velsatia.JustinBieber10000Hours;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for tests. A reply may send part of its body, then wait on a
 * latch before sending the rest.
 */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Counted down by the first request to any path, so a test can wait until a client has
     * connected.
     */
    final CountDownLatch requested = new CountDownLatch(1);

    LocalServer() throws IOException {
        // Port 0 lets the system choose a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String reply(String path, int status, String type, byte[] body) {
        return reply(path, status, type, body, 0, null);
    }

    String reply(String path, int status, String type, byte[] body, int before, CountDownLatch hold) {
        server.createContext(path, exchange -> {
            requested.countDown();
            exchange.getResponseHeaders().add("Content-Type", type);
            // The full body length is sent as Content-Length before any bytes, so a held reply
            // looks incomplete to the client until the rest follows.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, before);
                out.flush();
                if (hold != null) {
                    // If the latch is not released within 10 seconds, await returns and the
                    // remaining bytes are sent anyway.
                    hold.await(10, TimeUnit.SECONDS);
                }
                out.write(body, before, body.length - before);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        return url(path);
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for open exchanges to finish.
        server.stop(0);
    }
}
