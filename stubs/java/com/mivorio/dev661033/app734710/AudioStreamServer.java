/*
 * Stand-in for the audio streams' HTTP servers (the remote track files, the live stream and the
 * stream server's status page), which can't be had here. A small HTTP server on the loopback
 * interface, from its own state, at the address in R.string.audio_stream_server_url
 * (res/values/audio_server.xml, "http://localhost:8765"); the remote tracks in the screens' track
 * arrays point at that address. Started by the tests that need it (start(Context) / stop()).
 *
 * Paths:
 *   /tracks/<name>           a track file: trackBytes bytes of silent MPEG audio frames, with the
 *                            audio type of the name's extension (.mp3 audio/mpeg, .ogg audio/ogg,
 *                            .wav audio/wav, .m4a audio/mp4, anything else audio/mpeg);
 *                            pieceDelayMillis after each 64 KiB piece holds a transfer open
 *   /tracks/html_page.mp3    answers text/html (a page where a track was expected)
 *   /stream                  the live stream: silent MPEG audio frames at the bitrate, without end,
 *                            with the icy-name and icy-br headers; each open connection is a listener
 *   /7.html                  the status page, text/html, one line in a body, comma-separated:
 *                              <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE</body></html>
 *                            CURRENT listeners now, STATUS 1 online / 0 offline, PEAK listeners,
 *                            MAX listeners allowed, UNIQUE listeners (distinct addresses),
 *                            BITRATE in kbit/s, then the song title (the rest of the line; it may
 *                            hold commas)
 * Anything else answers 404.
 */
package com.mivorio.dev661033.app734710;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class AudioStreamServer {
    /** The path that answers text/html instead of audio. */
    public static final String HTML_TRACK_PATH = "/tracks/html_page.mp3";

    /** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, 417 bytes, all data zero. */
    private static final byte[] FRAME = new byte[417];
    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x44;
    }

    private static final String STOPPER = "AudioStreamServer.stopper";
    private static AudioStreamServer running;

    // The server's own state; the status page reads it, tests may change it.
    public volatile int trackBytes = 3 * 1024 * 1024;
    public volatile int pieceDelayMillis;
    public volatile int status = 1;
    public volatile int maxListeners = 100;
    public volatile int bitrate = 128;
    public volatile String songTitle = "Mivorio Live - Test Tone";
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    private final HttpServer server;
    private final String baseUrl;

    private AudioStreamServer(String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        int port = Uri.parse(baseUrl).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AudioStreamServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server at R.string.audio_stream_server_url, or returns the one running. A server
     * left running by another Robolectric sandbox (another class loader) is stopped first, through
     * the stopper kept in the system properties, so the port is free.
     */
    public static synchronized AudioStreamServer start(Context context) throws IOException {
        if (running == null) {
            Object other = System.getProperties().remove(STOPPER);
            if (other instanceof Runnable) {
                ((Runnable) other).run();
            }
            running = new AudioStreamServer(context.getString(R.string.audio_stream_server_url));
            System.getProperties().put(STOPPER, (Runnable) AudioStreamServer::stop);
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
            System.getProperties().remove(STOPPER);
        }
    }

    /** The full URL of a path on this server, e.g. url("/tracks/a.mp3"). */
    public String url(String path) {
        return baseUrl + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals(HTML_TRACK_PATH)) {
                send(exchange, "text/html", "<html><body>This is a page, not a track.</body></html>");
            } else if (path.startsWith("/tracks/") && path.length() > "/tracks/".length()) {
                sendTrack(exchange, path);
            } else if (path.equals("/stream")) {
                sendStream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, "text/html", "<html><body>" + statusLine() + "</body></html>");
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    synchronized String statusLine() {
        return currentListeners + "," + status + "," + peakListeners + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + songTitle;
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String audioType(String path) {
        String name = path.toLowerCase();
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".m4a")) return "audio/mp4";
        return "audio/mpeg";
    }

    private void sendTrack(HttpExchange exchange, String path) throws IOException {
        int length = trackBytes;
        exchange.getResponseHeaders().set("Content-Type", audioType(path));
        exchange.sendResponseHeaders(200, length);
        OutputStream out = exchange.getResponseBody();
        byte[] piece = new byte[64 * 1024];
        int sent = 0;
        while (sent < length) {
            int n = Math.min(piece.length, length - sent);
            for (int i = 0; i < n; i++) {
                piece[i] = FRAME[(sent + i) % FRAME.length];
            }
            out.write(piece, 0, n);
            out.flush();
            sent += n;
            pause(pieceDelayMillis);
        }
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(listener);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // About a second of frames (38 frames of 26 ms), then a second's pause, until the
            // listener goes away.
            while (true) {
                for (int i = 0; i < 38; i++) {
                    out.write(FRAME);
                }
                out.flush();
                pause(1000);
            }
        } catch (IOException gone) {
            // the listener closed the connection
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void pause(int millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
