/*
 * Stand-in for the app's outside HTTP servers (push console, podcast API, podcast subscriptions,
 * stream metadata, media/cover/download files, upload endpoint, custom requests) in tests and runs.
 * Plain JDK (com.sun.net.httpserver) on 127.0.0.1, port 8750 (system property stub.port), behind a
 * small front on that port that escapes a raw "|" in the request line (the JDK server refuses it,
 * the JVM's URL client sends it as the app's altImgUrl requests hold it); held data
 * lives in memory, podcasts come from stubs/server/data/podcasts.json (system property stub.data
 * names the data folder). Every request is recorded for tests (requests(path)) and runs
 * (GET /requests?path=...).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {

    public static final int DEFAULT_PORT = 8750;

    private static StubServer instance;

    private final int port;
    private final File dataDir;
    private final HttpServer server;
    private final ServerSocket front;

    private final List<Map<String, String>> requests = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> consoleRecords = new LinkedHashMap<>();
    private final Map<String, Set<String>> subscriptions = new LinkedHashMap<>();
    private Map<String, Object> podcasts = new LinkedHashMap<>();
    private Map<String, Object> metadata;
    private byte[] toneWav;
    private ServerSocket icyServer;

    /**
     * Starts the server once per JVM; later calls return the same instance.
     */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer(Integer.getInteger("stub.port", DEFAULT_PORT),
                        new File(System.getProperty("stub.data", "stubs/server/data")));
            } catch (IOException e) {
                throw new IllegalStateException("stub server could not start", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer stub = start();
        System.out.println("stub server listening on " + stub.baseUrl());
        Thread.currentThread().join();
    }

    private StubServer(int port, File dataDir) throws IOException {
        this.port = port;
        this.dataDir = dataDir;
        loadPodcasts();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        // The dispatcher thread inherits the daemon flag of the thread that starts it, so the
        // server never keeps a test JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        serveEach(front, this::pass);
    }

    /**
     * Serves each connection to the socket on a daemon thread of its own.
     */
    private static void serveEach(ServerSocket socket, Consumer<Socket> serve) {
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = socket.accept();
                    Thread t = new Thread(() -> serve.accept(client), "stub-server");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-server");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * One connection through the front to the server: the request line with "|" escaped, then
     * "Connection: close", so that each request comes on a connection of its own, then both ways
     * as they come.
     */
    private void pass(Socket client) {
        try (Socket c = client; Socket inner = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0 && b != '\n') {
                line.write(b);
            }
            OutputStream up = inner.getOutputStream();
            up.write((line.toString(StandardCharsets.ISO_8859_1).trim().replace("|", "%7C") + "\r\nConnection: close\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            Thread upload = new Thread(() -> {
                try {
                    in.transferTo(up);
                    inner.shutdownOutput();
                } catch (IOException e) {
                    // the answer is complete
                }
            }, "stub-server");
            upload.setDaemon(true);
            upload.start();
            inner.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException e) {
            // a side went away
        }
    }

    public int port() {
        return port;
    }

    /**
     * "http://127.0.0.1:<port>", without a trailing slash.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /**
     * Recorded requests for one path (all when null), oldest first. Each map holds "_method",
     * "_path", "_query" and the query, form, JSON (top level) or multipart fields; an uploaded file
     * part gives its file name under its field name and its size under "<field>.size".
     */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : requests) {
            if (path == null || path.equals(r.get("_path"))) {
                list.add(new LinkedHashMap<>(r));
            }
        }
        return list;
    }

    /**
     * Forgets the recorded requests and every held record, and reloads the podcasts file.
     */
    public synchronized void reset() {
        requests.clear();
        consoleRecords.clear();
        subscriptions.clear();
        metadata = null;
        loadPodcasts();
    }

    // region handling

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            String method = ex.getRequestMethod();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));

            Map<String, String> fields = new LinkedHashMap<>(query);
            Map<String, Object> json = null;
            Map<String, String> files = new LinkedHashMap<>();
            if (contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, fields, files);
            } else if (contentType.contains("json") || (body.length > 0 && body[0] == '{')) {
                Object parsed = body.length > 0 ? parseJson(new String(body, StandardCharsets.UTF_8)) : null;
                if (parsed instanceof Map) {
                    json = castMap(parsed);
                    for (Map.Entry<String, Object> e : json.entrySet()) {
                        fields.put(e.getKey(), e.getValue() instanceof String ? (String) e.getValue() : toJson(e.getValue()));
                    }
                }
            } else if (body.length > 0) {
                fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }

            if (!path.equals("/requests")) {
                Map<String, String> record = new LinkedHashMap<>();
                record.put("_method", method);
                record.put("_path", path);
                record.put("_query", ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
                record.putAll(fields);
                for (Map.Entry<String, String> f : files.entrySet()) {
                    record.put(f.getKey(), f.getValue().substring(f.getValue().indexOf('/') + 1));
                    record.put(f.getKey() + ".size", f.getValue().substring(0, f.getValue().indexOf('/')));
                }
                synchronized (this) {
                    requests.add(record);
                }
            }

            if (path.equals("/requests") && method.equals("GET")) {
                sendJson(ex, 200, requests(query.get("path")));
            } else if (path.startsWith("/push/")) {
                handleConsole(ex, method, path, fields);
            } else if (path.equals("/get/podcastData.php") && method.equals("POST")) {
                sendJson(ex, 200, podcastData(fields.get("podcastId")));
            } else if (path.equals("/admin/podcasts")) {
                handleAdminPodcasts(ex, method, body);
            } else if (path.startsWith("/podcast/")) {
                handleSubscription(ex, method, path, fields);
            } else if (path.startsWith("/media/") && isRead(method)) {
                String name = path.substring("/media/".length());
                if (name.equals("tone.wav")) {
                    serveBytes(ex, toneWav(), "audio/wav");
                } else if (name.equals("icy.wav")) {
                    ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + icyPort() + "/media/icy.wav");
                    send(ex, 302, "text/plain", new byte[0]);
                } else {
                    serveDataFile(ex, new File(dataDir, "media/" + name), null);
                }
            } else if (path.startsWith("/img|") && isRead(method)) {
                // an image the app's image store lacks, asked for at altImgUrl + document id
                serveBytes(ex, solidPng(32, 32, 0x20, 0x80, 0x40), "image/png");
            } else if (path.equals("/cover.png") && isRead(method)) {
                serveBytes(ex, solidPng(64, 64, 0xE0, 0x60, 0x10), "image/png");
            } else if (path.startsWith("/files/") && isRead(method)) {
                String name = path.substring("/files/".length());
                serveDataFile(ex, new File(dataDir, "files/" + name), generatedFile(name, query.get("size")));
            } else if (path.equals("/metadata")) {
                handleMetadata(ex, method, fields, json);
            } else if (path.equals("/upload") && method.equals("POST")) {
                handleUpload(ex, fields, files);
            } else if (path.equals("/echo") || path.startsWith("/echo/")) {
                Map<String, Object> echo = new LinkedHashMap<>();
                echo.put("method", method);
                echo.put("path", path);
                echo.put("query", query);
                Map<String, Object> headers = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    headers.put(h.getKey().toLowerCase(), String.join(", ", h.getValue()));
                }
                echo.put("headers", headers);
                echo.put("body", new String(body, StandardCharsets.UTF_8));
                sendJson(ex, 200, echo);
            } else {
                send(ex, 404, "text/plain", ("not served: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static boolean isRead(String method) {
        return method.equals("GET") || method.equals("HEAD");
    }

    /**
     * Push console: POST /push/device|pushstate|channels stores the form fields; GET lists them.
     */
    private void handleConsole(HttpExchange ex, String method, String path, Map<String, String> fields) throws IOException {
        String name = path.substring("/push/".length());
        if (!name.equals("device") && !name.equals("pushstate") && !name.equals("channels")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (method.equals("POST")) {
            Map<String, String> record = new LinkedHashMap<>(fields);
            synchronized (this) {
                consoleRecords.computeIfAbsent(name, k -> new ArrayList<>()).add(record);
            }
            sendJson(ex, 200, record);
        } else if (method.equals("GET")) {
            String list;
            synchronized (this) {
                list = toJson(consoleRecords.getOrDefault(name, new ArrayList<>()));
            }
            sendJson(ex, 200, list);
        } else {
            send(ex, 405, "text/plain", new byte[0]);
        }
    }

    /**
     * Podcast API answer: the held podcast with its episodes (podcastId and pTitle filled in,
     * paths starting with "/" made absolute), or error 1 with no episodes.
     */
    private synchronized Map<String, Object> podcastData(String podcastId) {
        Map<String, Object> result = new LinkedHashMap<>();
        Object held = podcastId == null ? null : podcasts.get(podcastId);
        if (!(held instanceof Map)) {
            result.put("error", 1L);
            result.put("errorMsg", "unknown podcast " + podcastId);
            result.put("data", new ArrayList<>());
            return result;
        }
        Map<String, Object> podcast = castMap(held);
        for (Map.Entry<String, Object> e : podcast.entrySet()) {
            if (!e.getKey().equals("data")) {
                result.put(e.getKey(), absolute(e.getValue()));
            }
        }
        result.put("error", 0L);
        result.put("errorMsg", "");
        List<Object> episodes = new ArrayList<>();
        if (podcast.get("data") instanceof List) {
            for (Object item : (List<?>) podcast.get("data")) {
                Map<String, Object> episode = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : castMap(item).entrySet()) {
                    episode.put(e.getKey(), absolute(e.getValue()));
                }
                episode.put("podcastId", podcastId);
                episode.put("pTitle", podcast.get("title"));
                episodes.add(episode);
            }
        }
        result.put("data", episodes);
        return result;
    }

    private Object absolute(Object value) {
        if (value instanceof String && ((String) value).startsWith("/")) {
            return baseUrl() + value;
        }
        return value;
    }

    private void handleAdminPodcasts(HttpExchange ex, String method, byte[] body) throws IOException {
        if (method.equals("PUT") || method.equals("POST")) {
            Object parsed = parseJson(new String(body, StandardCharsets.UTF_8));
            if (!(parsed instanceof Map)) {
                send(ex, 400, "text/plain", "a JSON object of podcasts by id is expected".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (this) {
                podcasts = castMap(parsed);
            }
        }
        String held;
        synchronized (this) {
            held = toJson(podcasts);
        }
        sendJson(ex, 200, held);
    }

    /**
     * POST /podcast/subscribe|unsubscribe adds or removes podcastId for dk (else pk);
     * GET /podcast/subscriptions?dk=|pk= lists the ids.
     */
    private void handleSubscription(HttpExchange ex, String method, String path, Map<String, String> fields) throws IOException {
        String name = path.substring("/podcast/".length());
        String key = isEmpty(fields.get("dk")) ? fields.get("pk") : fields.get("dk");
        if (name.equals("subscriptions") && method.equals("GET")) {
            List<String> ids;
            synchronized (this) {
                ids = new ArrayList<>(subscriptions.getOrDefault(String.valueOf(key), new LinkedHashSet<>()));
            }
            sendJson(ex, 200, ids);
        } else if ((name.equals("subscribe") || name.equals("unsubscribe")) && method.equals("POST")) {
            String podcastId = fields.get("podcastId");
            if (isEmpty(podcastId) || isEmpty(key)) {
                send(ex, 400, "text/plain", "podcastId and dk or pk are required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            List<String> ids;
            synchronized (this) {
                Set<String> set = subscriptions.computeIfAbsent(key, k -> new LinkedHashSet<>());
                if (name.equals("subscribe")) {
                    set.add(podcastId);
                } else {
                    set.remove(podcastId);
                }
                ids = new ArrayList<>(set);
            }
            sendJson(ex, 200, ids);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void handleMetadata(HttpExchange ex, String method, Map<String, String> fields, Map<String, Object> json) throws IOException {
        if (method.equals("POST")) {
            Map<String, Object> record = new LinkedHashMap<>();
            if (json != null) {
                record.putAll(json);
            } else {
                record.putAll(fields);
            }
            synchronized (this) {
                metadata = record;
            }
            sendJson(ex, 200, record);
        } else if (method.equals("GET")) {
            Map<String, Object> held;
            synchronized (this) {
                held = metadata;
            }
            if (held == null) {
                send(ex, 404, "text/plain", "no metadata".getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(ex, 200, held);
            }
        } else {
            send(ex, 405, "text/plain", new byte[0]);
        }
    }

    /**
     * Multipart upload: answers the fields and the "file" part's name and size, after delayMs.
     */
    private void handleUpload(HttpExchange ex, Map<String, String> fields, Map<String, String> files) throws IOException {
        if (!files.containsKey("file")) {
            send(ex, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!isEmpty(fields.get("delayMs"))) {
            try {
                Thread.sleep(Long.parseLong(fields.get("delayMs").trim()));
            } catch (InterruptedException | NumberFormatException e) {
                // answer at once
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>(fields);
        Map<String, Object> file = new LinkedHashMap<>();
        String value = files.get("file");
        file.put("filename", value.substring(value.indexOf('/') + 1));
        file.put("size", Long.parseLong(value.substring(0, value.indexOf('/'))));
        answer.put("file", file);
        sendJson(ex, 200, answer);
    }

    // endregion

    // region held and generated data

    private synchronized void loadPodcasts() {
        File file = new File(dataDir, "podcasts.json");
        podcasts = new LinkedHashMap<>();
        if (file.isFile()) {
            try {
                podcasts = castMap(parseJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            System.err.println("stub server: no " + file.getAbsolutePath() + ", no podcasts held");
        }
    }

    /**
     * 60 s of a 440 Hz tone, 16-bit PCM, 8 kHz mono.
     */
    private synchronized byte[] toneWav() {
        if (toneWav == null) {
            int rate = 8000;
            int samples = rate * 60;
            byte[] wav = new byte[44 + samples * 2];
            writeAscii(wav, 0, "RIFF");
            writeLe(wav, 4, 36 + samples * 2, 4);
            writeAscii(wav, 8, "WAVEfmt ");
            writeLe(wav, 16, 16, 4);
            writeLe(wav, 20, 1, 2);
            writeLe(wav, 22, 1, 2);
            writeLe(wav, 24, rate, 4);
            writeLe(wav, 28, rate * 2, 4);
            writeLe(wav, 32, 2, 2);
            writeLe(wav, 34, 16, 2);
            writeAscii(wav, 36, "data");
            writeLe(wav, 40, samples * 2, 4);
            for (int i = 0; i < samples; i++) {
                writeLe(wav, 44 + i * 2, (int) (Math.sin(2 * Math.PI * 440 * i / rate) * 10000), 2);
            }
            toneWav = wav;
        }
        return toneWav;
    }

    /**
     * Port of a plain socket server for the ICY stream, started on first use. JDK HttpServer writes
     * header names capitalised ("Icy-metaint") and the JDK client's header map is case-sensitive
     * (Android's is not), so the stream is written here with "icy-metaint" as ICY servers send it.
     */
    private synchronized int icyPort() throws IOException {
        if (icyServer == null) {
            icyServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            serveEach(icyServer, this::serveIcy);
        }
        return icyServer.getLocalPort();
    }

    /**
     * The tone; asked with "Icy-MetaData: 1", as an ICY stream: icy-metaint 16000 and after every
     * 16000 bytes a metadata block (length byte L, L*16 bytes), the first with StreamTitle='artist
     * - title' of the held metadata record (else a fixed title), the later ones empty as the title
     * stays. Whole body only: ICY servers serve no ranges.
     */
    private void serveIcy(Socket socket) {
        try (Socket s = socket) {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            int b;
            while (!request.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = s.getInputStream().read()) >= 0) {
                request.write(b);
            }
            byte[] tone = toneWav();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int metaint = 16000;
            String head = "HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n";
            if (request.toString(StandardCharsets.ISO_8859_1).toLowerCase().contains("\nicy-metadata: 1")) {
                String title = "Stub Artist - Stub Title";
                synchronized (this) {
                    if (metadata != null && metadata.get("title") != null) {
                        title = metadata.get("artist") + " - " + metadata.get("title");
                    }
                }
                byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                for (int at = 0; at + metaint <= tone.length; at += metaint) {
                    out.write(tone, at, metaint);
                    byte[] block = new byte[at == 0 ? 1 + (text.length + 15) / 16 * 16 : 1];
                    if (at == 0) {
                        block[0] = (byte) ((text.length + 15) / 16);
                        System.arraycopy(text, 0, block, 1, text.length);
                    }
                    out.write(block, 0, block.length);
                }
                out.write(tone, tone.length - tone.length % metaint, tone.length % metaint);
                head += "icy-metaint: " + metaint + "\r\n";
            } else {
                out.write(tone, 0, tone.length);
            }
            // The body is finite, 60 s of tone sent with a Content-Length, where a live ICY stream
            // runs on with no length.
            head += "Content-Length: " + out.size() + "\r\n\r\n";
            s.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.writeTo(s.getOutputStream());
        } catch (IOException e) {
            // the player went away
        }
    }

    private static void writeAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void writeLe(byte[] b, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static byte[] solidPng(int width, int height, int r, int g, int b) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] ihdr = {(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0};
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(png, "IHDR", ihdr);
        pngChunk(png, "IDAT", idat.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = new byte[8];
        head[0] = (byte) (data.length >> 24);
        head[1] = (byte) (data.length >> 16);
        head[2] = (byte) (data.length >> 8);
        head[3] = (byte) data.length;
        writeAscii(head, 4, type);
        CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(data);
        long c = crc.getValue();
        out.writeBytes(head);
        out.writeBytes(data);
        out.writeBytes(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /**
     * Bytes for a download with no file in the data folder: "size" (default 4096) bytes derived
     * from the name.
     */
    private static byte[] generatedFile(String name, String size) {
        int length = isEmpty(size) ? 4096 : Integer.parseInt(size.trim());
        byte[] bytes = new byte[length];
        int seed = name.hashCode();
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (seed + i * 31);
        }
        return bytes;
    }

    // endregion

    // region HTTP helpers

    private void serveDataFile(HttpExchange ex, File file, byte[] fallback) throws IOException {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null) {
            type = "application/octet-stream";
        }
        if (file.isFile() && file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
            serveBytes(ex, Files.readAllBytes(file.toPath()), type);
        } else if (fallback != null) {
            serveBytes(ex, fallback, type);
        } else {
            send(ex, 404, "text/plain", ("no file " + file.getName()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Whole body (200), or one "bytes=" range (206 with Content-Range; 416 when unsatisfiable).
     */
    private static void serveBytes(HttpExchange ex, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, data);
            return;
        }
        // Only the first of several comma-separated ranges is served, as a single 206 part. An
        // HTTP server that answers them all sends a multipart/byteranges body instead.
        String spec = range.substring("bytes=".length()).split(",")[0].trim();
        int dash = spec.indexOf('-');
        long start;
        long end;
        try {
            if (dash == 0) {
                start = Math.max(0, data.length - Long.parseLong(spec.substring(1)));
                end = data.length - 1;
            } else {
                start = Long.parseLong(spec.substring(0, dash));
                end = dash == spec.length() - 1 ? data.length - 1 : Math.min(data.length - 1, Long.parseLong(spec.substring(dash + 1)));
            }
        } catch (RuntimeException e) {
            send(ex, 200, type, data);
            return;
        }
        if (start >= data.length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        send(ex, 206, type, part);
    }

    /**
     * Sends value as JSON; a String is taken as JSON already written.
     */
    private static void sendJson(HttpExchange ex, int code, Object value) throws IOException {
        String json = value instanceof String ? (String) value : toJson(value);
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (isEmpty(text)) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * Puts text parts into fields and, for parts with a filename, "<size>/<filename>" into files.
     */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> fields, Map<String, String> files) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = Math.max(contentStart, next - 2); // CRLF before the next delimiter
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (name != null) {
                if (filename != null) {
                    files.put(name, (contentEnd - contentStart) + "/" + filename);
                } else {
                    fields.put(name, new String(body, contentStart, contentEnd - contentStart, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(param + "=")) {
                    String value = piece.substring(param.length() + 1);
                    return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1 ? value.substring(1, value.length() - 1) : value;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    // endregion

    // region JSON (objects as LinkedHashMap, arrays as ArrayList, integers as Long)

    static Object parseJson(String text) {
        int[] pos = {0};
        Object value = readValue(text, pos);
        skipSpace(text, pos);
        if (pos[0] != text.length()) {
            throw new IllegalArgumentException("trailing text in JSON at " + pos[0]);
        }
        return value;
    }

    private static void skipSpace(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    private static Object readValue(String s, int[] pos) {
        skipSpace(s, pos);
        if (pos[0] >= s.length()) {
            throw new IllegalArgumentException("unexpected end of JSON");
        }
        char c = s.charAt(pos[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos[0]++;
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == '}') {
                pos[0]++;
                return map;
            }
            while (true) {
                skipSpace(s, pos);
                String key = readString(s, pos);
                skipSpace(s, pos);
                expect(s, pos, ':');
                map.put(key, readValue(s, pos));
                skipSpace(s, pos);
                if (s.charAt(pos[0]) == ',') {
                    pos[0]++;
                } else {
                    expect(s, pos, '}');
                    return map;
                }
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos[0]++;
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == ']') {
                pos[0]++;
                return list;
            }
            while (true) {
                list.add(readValue(s, pos));
                skipSpace(s, pos);
                if (s.charAt(pos[0]) == ',') {
                    pos[0]++;
                } else {
                    expect(s, pos, ']');
                    return list;
                }
            }
        }
        if (c == '"') {
            return readString(s, pos);
        }
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, pos[0])) {
                pos[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos[0];
        // Numbers are read more loosely than JSON allows: any run of these characters is taken, so
        // "+1" or "007" parse, and a malformed run such as "1-2" fails only in Long.parseLong or
        // Double.parseDouble.
        while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0) {
            pos[0]++;
        }
        String number = s.substring(start, pos[0]);
        if (number.isEmpty()) {
            throw new IllegalArgumentException("unexpected '" + c + "' in JSON at " + start);
        }
        if (number.matches("-?\\d+")) {
            return Long.parseLong(number);
        }
        return Double.parseDouble(number);
    }

    private static void expect(String s, int[] pos, char c) {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != c) {
            throw new IllegalArgumentException("expected '" + c + "' in JSON at " + pos[0]);
        }
        pos[0]++;
    }

    private static String readString(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = s.charAt(pos[0]++);
            if (c == '"') {
                return sb.toString();
            }
            // Raw control characters inside a string are kept as they are, where JSON requires
            // them escaped.
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = s.charAt(pos[0]++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                    break;
                default: sb.append(e);
            }
        }
    }

    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof Iterable) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Iterable<?>) value) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, o);
            }
            sb.append(']');
        } else {
            String s = value.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    // endregion
}
