package com.ixlerel.dev921865.app1029735;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * A local HTTP server for the tests. It is also this JVM's HTTP proxy while it runs, so the app's
 * own http URLs (on example.com hosts) reach it; each answer is keyed by the URL's path.
 */
class TestServer implements AutoCloseable {

    static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        /** When set, the answer waits until it is counted down. */
        final CountDownLatch release;

        Answer(int status, String contentType, byte[] body, CountDownLatch release) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.release = release;
        }
    }

    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Answer answer = answers.get(exchange.getRequestURI().getPath());
            try {
                if (answer == null) {
                    answer = new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
                }
                if (answer.release != null) {
                    answer.release.await();
                }
                exchange.getResponseHeaders().set("Content-Type", answer.contentType);
                exchange.sendResponseHeaders(answer.status, answer.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer.body);
                }
            } catch (InterruptedException | IOException e) {
                exchange.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    TestServer serve(String path, String contentType, String body) {
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8), null);
    }

    TestServer serve(String path, int status, String contentType, byte[] body, CountDownLatch release) {
        answers.put(path, new Answer(status, contentType, body, release));
        return this;
    }

    /** A podcast feed of the given episodes, each a path on this host. */
    static String feed(String show, String... episodes) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + show + "</title>");
        for (String episode : episodes) {
            xml.append("<item><title>").append(episode).append("</title><description>About ").append(episode)
                    .append("</description><enclosure url=\"http://audio.example.com/").append(episode)
                    .append(".mp3\" type=\"audio/mpeg\" length=\"1\"/></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
