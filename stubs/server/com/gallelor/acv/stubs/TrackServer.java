/*
 * Stand-in for the track servers the app downloads from, which can't be had here: a small HTTP
 * server on 127.0.0.1, port 8642 (the port the screens' data names), that serves the audio files of
 * one folder (stubs/tracks) with their Content-Type and Content-Length, lists them as an HTML page
 * at "/" and as an M3U playlist at "/playlist.m3u".
 */
package com.gallelor.acv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public final class TrackServer {

    public static final int PORT = 8642;

    private final HttpServer server;
    private final File folder;

    public TrackServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // The URL of a file of the folder, or of the listing for "".
    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        server.stop(0);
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
            exchange.sendResponseHeaders(200, body.length);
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
            exchange.sendResponseHeaders(200, body.length);
        } else if (!name.contains("/") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
        } else {
            body = new byte[0];
            exchange.sendResponseHeaders(404, -1);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
