package com.GalreNia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts of the sample playlists, which are not on these machines. It
 * serves, on 127.0.0.1:8765, the files under stubs/host: audio files under /audio/, the podcast
 * feed at /feed.xml, a live stream at /stream that repeats an audio file, and the stream's
 * SHOUTcast status page at /7.html. The fields below change what it answers.
 */
public final class StubHost {
    public static final int PORT = 8765;
    private static final File ROOT = new File("stubs/host");
    private static HttpServer server;

    /** The status page's text; null answers 404. */
    public static volatile String statusPage;
    /** The feed's text; null answers 404. */
    public static volatile String feed;
    /** A pause after each 1 KB of an audio file, and before the status page and the feed. */
    public static volatile int chunkDelayMillis;

    /**
     * Starts the host once per process and sets every answer back to the sample one.
     */
    public static synchronized void start() throws IOException {
        // Fixed figures, where a real server's status page changes with its listeners.
        statusPage = "<html><body>3,1,12,64,5,128,Sample Host - Live</body></html>";
        feed = new String(Files.readAllBytes(new File(ROOT, "feed.xml").toPath()), StandardCharsets.UTF_8);
        chunkDelayMillis = 0;
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange, exchange.getRequestURI().getPath());
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void serve(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/7.html")) {
            pause();
            send(exchange, "text/html", statusPage);
        } else if (path.equals("/feed.xml")) {
            pause();
            send(exchange, "application/rss+xml", feed);
        } else if (path.equals("/page.html")) {
            send(exchange, "text/html", "<html><body>Not audio</body></html>");
        } else if (path.equals("/stream")) {
            byte[] audio = Files.readAllBytes(new File(ROOT, "audio/chime.mp3").toPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // The stream ends after 100 copies of the file, where a live stream runs until the
            // client closes it.
            for (int i = 0; i < 100; i++) out.write(audio);
        } else if (path.startsWith("/audio/") && new File(ROOT, path).isFile()) {
            byte[] audio = Files.readAllBytes(new File(ROOT, path).toPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            OutputStream out = exchange.getResponseBody();
            for (int i = 0; i < audio.length; i += 1024) {
                out.write(audio, i, Math.min(1024, audio.length - i));
                out.flush();
                pause();
            }
        } else {
            send(exchange, "text/plain", null);
        }
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        if (text == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void pause() {
        try {
            Thread.sleep(chunkDelayMillis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private StubHost() {
    }
}
