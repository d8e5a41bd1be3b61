package com.mivorio.dev130378.app230055.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the stations' web servers, which the app cannot reach here: the servers of the
 * remote tracks it plays, downloads (AudioCacheService/FileDownloader) and reads tags from, of the
 * files playlist expansion fetches, and a Shoutcast v1 radio server with its live stream and the
 * stats page (7.html) that the track info reads.
 *
 * Listens on localhost only, at the port given as first argument or by -Dstubs.port (default
 * 8089). Answers GET and HEAD:
 * - /stream: a live stream, the audio file stubs/stream.mp3 (the file "stream.mp3" beside the root
 *   folder, or -Dstubs.stream) sent over and over at its bitrate to each listener, each on its own
 *   thread, with the icy-* headers of such a stream (no metaint, so no in-band metadata);
 * - /7.html: that stream's stats in Shoutcast v1 form,
 *   {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>},
 *   counted from the stream connections it holds (max: -Dstubs.maxListeners, default 32);
 * - any other path: the file under the root folder (second argument or -Dstubs.root, default
 *   stubs/www) with Content-Length and Content-Type, or 404.
 *
 * By hand: {@code java stubs/src/com/mivorio/dev130378/app230055/stubs/StationServer.java [port] [root]}.
 * From tests: {@code new StationServer().start(8089, new File("stubs/www"))}, then {@link #stop()}.
 */
public class StationServer {

    public static final int DEFAULT_PORT = 8089;

    /** Bitrate of the stream file in kbit/s: it paces the stream and is reported as icy-br and BITRATE. */
    private final int bitrate = Integer.getInteger("stubs.bitrate", 32);
    private final int maxListeners = Integer.getInteger("stubs.maxListeners", 32);
    private final String songTitle = System.getProperty("stubs.song", "Mivorio Stand-in - Test Tone");

    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Set<Socket> listeners = ConcurrentHashMap.newKeySet();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int peakListeners;
    private volatile boolean running;
    private ServerSocket serverSocket;
    private File root;
    private byte[] stream;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.port", DEFAULT_PORT);
        File root = new File(args.length > 1 ? args[1] : System.getProperty("stubs.root", "stubs/www"));
        StationServer server = new StationServer();
        server.start(port, root);
        System.out.println("StationServer: http://localhost:" + server.getPort() + "/ serving " + server.root
                + ", live stream at /stream, stats at /7.html (Ctrl-C stops)");
        Thread.currentThread().join();
    }

    /** Starts listening on localhost at port (0: any free port, see {@link #getPort()}), serving root. */
    public synchronized void start(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        String streamPath = System.getProperty("stubs.stream");
        File streamFile = streamPath != null ? new File(streamPath) : new File(this.root.getParentFile(), "stream.mp3");
        stream = Files.readAllBytes(streamFile.toPath());
        listeners.clear();
        uniqueListeners.clear();
        peakListeners = 0;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        running = true;
        Thread acceptor = new Thread(this::acceptLoop, "StationServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Stops listening and closes every open connection, which ends their threads. */
    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : connections) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        ServerSocket server = serverSocket;
        while (running) {
            try {
                Socket socket = server.accept();
                connections.add(socket);
                Thread handler = new Thread(() -> handle(socket), "StationServer-" + socket.getPort());
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // Closed by stop().
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            String requestLine = in.readLine();
            if (requestLine == null) return;
            // Request headers are read and not used: Icy-MetaData is not honoured, as no metaint is sent.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            }
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                sendText(out, "400 Bad Request", "Bad request", false);
                return;
            }
            boolean head = parts[0].equals("HEAD");
            if (!head && !parts[0].equals("GET")) {
                sendText(out, "405 Method Not Allowed", "Only GET and HEAD", false);
                return;
            }
            String path = new URI(parts[1]).getPath();
            if ("/stream".equals(path)) {
                sendStream(s, out, head);
            } else if ("/7.html".equals(path)) {
                sendStats(out, head);
            } else {
                sendFile(out, path, head);
            }
        } catch (IOException | URISyntaxException e) {
            // The client went away, the request was malformed, or stop() closed the connection.
        } finally {
            connections.remove(socket);
        }
    }

    private void sendFile(OutputStream out, String path, boolean head) throws IOException {
        File file = new File(root, path == null ? "" : path).getCanonicalFile();
        if (!file.isFile() || !file.toPath().startsWith(root.toPath())) {
            sendText(out, "404 Not Found", "Not found: " + path, head);
            return;
        }
        writeHeaders(out, "HTTP/1.1 200 OK", "Content-Type: " + contentType(file.getName()),
                "Content-Length: " + file.length());
        if (!head) Files.copy(file.toPath(), out);
        out.flush();
    }

    private void sendStats(OutputStream out, boolean head) throws IOException {
        String body;
        synchronized (this) {
            body = "<html><body>" + listeners.size() + "," + (running ? 1 : 0) + "," + peakListeners + ","
                    + maxListeners + "," + uniqueListeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
        }
        send(out, "200 OK", "text/html", body, head);
    }

    private void sendStream(Socket socket, OutputStream out, boolean head) throws IOException {
        if (!head) {
            synchronized (this) {
                if (listeners.size() >= maxListeners) {
                    sendText(out, "503 Service Unavailable", "Server full", false);
                    return;
                }
                listeners.add(socket);
                uniqueListeners.add(socket.getInetAddress().getHostAddress());
                peakListeners = Math.max(peakListeners, listeners.size());
            }
        }
        try {
            writeHeaders(out, "HTTP/1.0 200 OK", "Content-Type: audio/mpeg",
                    "icy-name: Mivorio Stand-in Radio", "icy-genre: Test", "icy-url: http://localhost:" + getPort() + "/",
                    "icy-description: Local stand-in live stream", "icy-pub: 0", "icy-br: " + bitrate,
                    "Cache-Control: no-cache");
            if (head) return;
            // Paced at the bitrate, ten chunks a second, so the stream runs live rather than all at once.
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            int position = 0;
            while (running) {
                int length = Math.min(chunk, stream.length - position);
                out.write(stream, position, length);
                out.flush();
                position = (position + length) % stream.length;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listeners.remove(socket);
        }
    }

    private static void sendText(OutputStream out, String status, String text, boolean head) throws IOException {
        send(out, status, "text/plain; charset=utf-8", text, head);
    }

    private static void send(OutputStream out, String status, String type, String body, boolean head) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        writeHeaders(out, "HTTP/1.1 " + status, "Content-Type: " + type, "Content-Length: " + bytes.length);
        if (!head) out.write(bytes);
        out.flush();
    }

    private static void writeHeaders(OutputStream out, String statusLine, String... headers) throws IOException {
        StringBuilder sb = new StringBuilder(statusLine).append("\r\n");
        for (String header : headers) sb.append(header).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        String extension = lower.substring(lower.lastIndexOf('.') + 1);
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "m4a": case "mp4": return "audio/mp4";
            case "aac": return "audio/aac";
            case "wav": return "audio/wav";
            case "m3u": return "audio/x-mpegurl";
            case "pls": return "audio/x-scpls";
            case "json": return "application/json";
            default:
                String guessed = URLConnection.guessContentTypeFromName(lower);
                return guessed != null ? guessed : "application/octet-stream";
        }
    }
}
