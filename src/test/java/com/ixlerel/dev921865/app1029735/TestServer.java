/*
 * Extends the file host so that a test can register canned answers by request path before the app
 * fetches them. respond looks up the path and otherwise falls back to the file host, which answers
 * 404 here because no root is given. An answer can hold a latch that keeps the request waiting
 * until the test counts it down, and feed builds RSS text to serve as an answer.
 */
package com.ixlerel.dev921865.app1029735;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The tests' local HTTP server: the stand-in web host (stubs/), made this JVM's HTTP proxy while it
 * runs so the app's own http URLs (on example.com hosts) reach it, with the tests' own answers,
 * each keyed by the URL's path, in place of its files.
 */
class TestServer extends ExampleHosts {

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

    /**
     * Concurrent because the test thread adds answers while the server's threads read them;
     * serving the same path again replaces the earlier answer.
     */
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        // With a null root, every path without an answer gets a 404.
        super(null);
    }

    @Override
    void respond(HttpExchange exchange) throws IOException {
        // Only the path is the key, so the same path on any host, with any query string, gets the
        // same answer.
        Answer answer = answers.get(exchange.getRequestURI().getPath());
        if (answer == null) {
            super.respond(exchange);
            return;
        }
        try {
            if (answer.release != null) {
                // Blocks this exchange until the test counts the latch down; an interrupt closes
                // the exchange without sending a response.
                answer.release.await();
            }
            send(exchange, answer.status, answer.contentType, answer.body);
        } catch (InterruptedException e) {
            exchange.close();
        }
    }

    TestServer serve(String path, String contentType, String body) {
        // A text body is sent as UTF-8 bytes with status 200 and no latch.
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8), null);
    }

    TestServer serve(String path, int status, String contentType, byte[] body, CountDownLatch release) {
        answers.put(path, new Answer(status, contentType, body, release));
        return this;
    }

    /** A podcast feed of the given episodes, each a path on this host. */
    static String feed(String show, String... episodes) {
        // Each episode becomes an item whose enclosure is that name plus .mp3 on the audio host;
        // for example, ep1 gives a URL ending in /ep1.mp3.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + show + "</title>");
        for (String episode : episodes) {
            xml.append("<item><title>").append(episode).append("</title><description>About ").append(episode)
                    .append("</description><enclosure url=\"http://audio.example.com/").append(episode)
                    .append(".mp3\" type=\"audio/mpeg\" length=\"1\"/></item>");
        }
        return xml.append("</channel></rss>").toString();
    }
}
