/*
 * Serves files under a root folder, by request host and path, from a local HttpServer on a free
 * loopback port, and points this JVM's http proxy properties at it until close clears them.
 */
package com.ixlerel.dev921865.app1029735;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Stand-in for the example.com hosts that the app's tracks name (podcasts.example.com,
 * audio.example.com, radio.example.com), which can't be had here: a local web host that serves the
 * files under a folder by host and path (stubs/hosts/&lt;host&gt;/&lt;path&gt;). While it runs it is
 * this JVM's HTTP proxy, so the app's own http URLs reach it. The README's start command runs it.
 */
class ExampleHosts implements AutoCloseable {

    private final HttpServer server;
    private final File root;

    /** Serves the files under root; with no root, answers 404 to all. */
    ExampleHosts(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                respond(exchange);
            } catch (IOException e) {
                exchange.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Answers with the file at the request's host and path, or 404 when there is none. */
    void respond(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
        File file = root == null ? null : new File(new File(root, host), uri.getPath());
        if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        String type = file.getName().endsWith(".rss") ? "application/rss+xml" : URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
