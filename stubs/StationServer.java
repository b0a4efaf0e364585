/*
 * Stand-in for the internet radio station and the file host the playlists play from.
 * No real station can be reached here, so this small HTTP server takes their place on
 * 127.0.0.1. It serves the audio files of one folder (default stubs/media):
 *
 *   GET /files/<name>       the file, with Content-Type and Content-Length.
 *   GET /live/<name>        an endless stream that loops the file (whole file, header and
 *                           all, paced at the bitrate), with icy-* headers. Each open
 *                           connection counts as a listener until the client disconnects;
 *                           when maxListeners are connected it answers 503.
 *   GET /7.html             the Shoutcast v1 status, computed from its own state:
 *                           <html><body>current,status,peak,max,unique,bitrate,title</body></html>
 *                           current = open /live connections, status = 1 if the folder holds
 *                           a file, peak = most current seen, unique = distinct client
 *                           addresses among the open ones, title = the name (without
 *                           extension) of the file looped by the latest /live stream, or "".
 *   GET /lists/<name>.m3u   an M3U list (#EXTM3U, #EXTINF) of http://localhost:<port>/files/...
 *                           URLs: "all" lists every file, any other name lists the files whose
 *                           names start with it (404 if none do).
 *
 * Anything else answers 404. Start it with: java stubs/StationServer.java [port]
 * Tests: new StationServer(new File("stubs/media"), 0).start(), then getPort() and stop().
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StationServer {

    public static final int DEFAULT_MAX_LISTENERS = 32;
    public static final int DEFAULT_BITRATE = 64;

    private final File mediaDir;
    private final int requestedPort;
    private final int maxListeners;
    private final int bitrate;

    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final Set<Socket> clients = new HashSet<Socket>();
    private final List<Socket> listeners = new ArrayList<Socket>();
    private int peakListeners;
    private String songTitle = "";

    public StationServer(File mediaDir, int port) {
        this(mediaDir, port, DEFAULT_MAX_LISTENERS, DEFAULT_BITRATE);
    }

    /** port 0 picks a free port; bitrate in kbit/s paces /live and is reported by /7.html. */
    public StationServer(File mediaDir, int port, int maxListeners, int bitrate) {
        this.mediaDir = mediaDir;
        this.requestedPort = port;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "station-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the port and every open connection (which ends the live streams). */
    public void stop() {
        List<Socket> open;
        synchronized (this) {
            closeQuietly(serverSocket);
            open = new ArrayList<Socket>(clients);
        }
        for (Socket s : open) {
            closeQuietly(s);
        }
        try {
            acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (true) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return; // closed by stop()
            }
            synchronized (this) {
                clients.add(socket);
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        handle(socket);
                    } catch (IOException e) {
                        // client went away
                    } finally {
                        synchronized (StationServer.this) {
                            clients.remove(socket);
                        }
                        closeQuietly(socket);
                    }
                }
            }, "station-client");
            t.setDaemon(true);
            t.start();
        }
    }

    private void handle(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            // headers are not needed
        }
        socket.setSoTimeout(0);
        OutputStream out = socket.getOutputStream();
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            sendText(out, "400 Bad Request", "text/plain", "Bad request\n");
            return;
        }
        if (!"GET".equals(parts[0])) {
            sendText(out, "405 Method Not Allowed", "text/plain", "Only GET\n");
            return;
        }
        String path;
        try {
            path = new URI(parts[1]).getPath();
        } catch (URISyntaxException e) {
            sendText(out, "400 Bad Request", "text/plain", "Bad request\n");
            return;
        }
        if (path == null) {
            path = "";
        }

        if (path.equals("/7.html")) {
            sendText(out, "200 OK", "text/html", "<html><body>" + status() + "</body></html>");
            return;
        }
        if (path.startsWith("/files/")) {
            File f = mediaFile(path.substring(7));
            if (f != null) {
                byte[] data = Files.readAllBytes(f.toPath());
                sendHead(out, "200 OK", contentType(f.getName()), "Content-Length: " + data.length + "\r\n");
                out.write(data);
                out.flush();
                return;
            }
        }
        if (path.startsWith("/live/")) {
            File f = mediaFile(path.substring(6));
            if (f != null) {
                stream(socket, f);
                return;
            }
        }
        if (path.startsWith("/lists/") && path.endsWith(".m3u")) {
            String m3u = playlist(path.substring(7, path.length() - 4));
            if (m3u != null) {
                sendText(out, "200 OK", "audio/x-mpegurl", m3u);
                return;
            }
        }
        sendText(out, "404 Not Found", "text/plain", "Not found\n");
    }

    /** Loops the file to the client until it disconnects, counting it as a listener meanwhile. */
    private void stream(Socket socket, File f) throws IOException {
        OutputStream out = socket.getOutputStream();
        String title = title(f.getName());
        boolean full;
        synchronized (this) {
            full = listeners.size() >= maxListeners;
            if (!full) {
                listeners.add(socket);
                peakListeners = Math.max(peakListeners, listeners.size());
                songTitle = title;
            }
        }
        if (full) {
            sendText(out, "503 Service Unavailable", "text/plain", "Server full\n");
            return;
        }
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            sendHead(out, "200 OK", contentType(f.getName()),
                    "icy-name: Stand-in Station\r\n"
                    + "icy-description: " + title + "\r\n"
                    + "icy-genre: Test\r\n"
                    + "icy-br: " + bitrate + "\r\n"
                    + "icy-pub: 0\r\n"
                    + "Cache-Control: no-cache\r\n");
            // ten chunks a second at bitrate kbit/s
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            int pos = 0;
            while (true) {
                int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos = (pos + n) % data.length;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            synchronized (this) {
                listeners.remove(socket);
            }
        }
    }

    private synchronized String status() {
        Set<InetAddress> unique = new HashSet<InetAddress>();
        for (Socket s : listeners) {
            unique.add(s.getInetAddress());
        }
        int streamStatus = mediaFiles().isEmpty() ? 0 : 1;
        return listeners.size() + "," + streamStatus + "," + peakListeners + "," + maxListeners + ","
                + unique.size() + "," + bitrate + "," + songTitle;
    }

    /** The M3U text for a list name, or null when no file belongs to it. */
    private String playlist(String name) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        boolean any = false;
        for (File f : mediaFiles()) {
            if (name.equals("all") || (name.length() > 0 && f.getName().startsWith(name))) {
                sb.append("#EXTINF:-1,").append(title(f.getName())).append('\n');
                sb.append("http://localhost:").append(getPort()).append("/files/").append(f.getName()).append('\n');
                any = true;
            }
        }
        return any ? sb.toString() : null;
    }

    private List<File> mediaFiles() {
        List<File> result = new ArrayList<File>();
        File[] files = mediaDir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile() && !f.getName().startsWith(".")) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    /** The named file directly inside the media folder, or null. */
    private File mediaFile(String name) {
        if (name.length() == 0 || name.indexOf('/') >= 0 || name.startsWith(".")) {
            return null;
        }
        File f = new File(mediaDir, name);
        return f.isFile() ? f : null;
    }

    private static String title(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static String contentType(String fileName) {
        String n = fileName.toLowerCase();
        if (n.endsWith(".wav")) {
            return "audio/wav";
        } else if (n.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (n.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (n.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void sendHead(OutputStream out, String status, String type, String extra) throws IOException {
        String head = "HTTP/1.0 " + status + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + extra
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void sendText(OutputStream out, String status, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        sendHead(out, status, type + "; charset=utf-8",
                "Content-Length: " + data.length + "\r\nCache-Control: no-cache\r\n");
        out.write(data);
        out.flush();
    }

    /** One request/header line without its CRLF, or null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File media = new File("stubs/media");
        StationServer server = new StationServer(media, port);
        server.start();
        System.out.println("Station stand-in at http://localhost:" + server.getPort() + "/ serving "
                + media.getAbsolutePath());
        server.acceptThread.join();
    }
}
