/*
 * Stand-in for the track servers the app downloads from, which can't be had here: a small HTTP
 * server on 127.0.0.1, port 8642 (the port the screens' data names), that serves the audio files of
 * one folder (stubs/tracks) with their Content-Type and Content-Length, lists them as an HTML page
 * at "/" and as an M3U playlist at "/playlist.m3u". It also plays the live stream's server: at
 * "/stream" it sends the folder's WAV files one after another, endlessly, at each file's byte rate,
 * and at "/7.html" it gives the stream's status line, from its open stream connections and the file
 * it is sending.
 */
package com.gallelor.acv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TrackServer {

    public static final int PORT = 8642;
    // The most listeners the status page names.
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File folder;
    // Each stream connection runs on its own thread, which the server's stop interrupts.
    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });
    // The address of each open stream connection.
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile String nowPlaying = "";
    private volatile int bitrate;

    public TrackServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    // The URL of a file of the folder, or of the listing for "".
    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        byte[] body;
        if (name.isEmpty()) {
            StringBuilder page = new StringBuilder("<html><body><ul>");
            for (String track : folder.list()) {
                page.append("<li><a href=\"").append(track).append("\">").append(track).append("</a></li>");
            }
            body = page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        } else if (name.equals("playlist.m3u")) {
            // Each track by its name, titled by its name without the extension.
            StringBuilder list = new StringBuilder("#EXTM3U\n");
            String[] tracks = folder.list();
            Arrays.sort(tracks);
            for (String track : tracks) {
                list.append("#EXTINF:-1,").append(track.replaceFirst("\\.[^.]*$", "")).append('\n').append(track).append('\n');
            }
            body = list.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "audio/x-mpegurl");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        } else if (name.equals("stream")) {
            stream(exchange);
            return;
        } else if (name.equals("7.html")) {
            String status;
            synchronized (listeners) {
                status = listeners.size() + "," + (folder.list().length > 0 ? 1 : 0) + "," + peakListeners + ","
                        + MAX_LISTENERS + "," + new HashSet<>(listeners).size() + "," + bitrate + "," + nowPlaying;
            }
            body = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        } else if (!name.contains("/") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        } else {
            body = new byte[0];
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Sends the folder's tracks in turn, each at its WAV header's byte rate, until the listener leaves
    // or the server stops.
    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            String[] tracks = folder.list();
            Arrays.sort(tracks);
            while (true) {
                for (String track : tracks) {
                    byte[] data = Files.readAllBytes(new File(folder, track).toPath());
                    int byteRate = ByteBuffer.wrap(data, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    nowPlaying = track.replaceFirst("\\.[^.]*$", "");
                    bitrate = byteRate * 8 / 1000;
                    for (int at = 0; at < data.length; at += byteRate / 10) {
                        out.write(data, at, Math.min(byteRate / 10, data.length - at));
                        out.flush();
                        Thread.sleep(100);
                    }
                }
            }
        } catch (InterruptedException e) {
            // The server stops.
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
                if (listeners.isEmpty()) {
                    nowPlaying = "";
                    bitrate = 0;
                }
            }
        }
    }
}
