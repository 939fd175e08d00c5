package stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the transfer server, which cannot be had here. It hands out keys to the accounts it is given,
 * takes the state updates of each transfer, hands out upload channels at its own URLs and keeps what it receives
 * in a folder: one sub-folder a key, each file under the name it was sent with.
 * Usage: TransferServer PORT FOLDER LIMIT ID SECRET [ID SECRET ...]; LIMIT is the most bytes its receiving side
 * takes for one key, 0 for no limit.
 */
public class TransferServer {

    public static class Key {
        public String owner;
        public String key;
        public JSONObject request;
        public long createdTime;
        public long expiresTime;
        // the last state each transfer told, with its reason
        public Map<String, String> states = new ConcurrentHashMap<>();
        public boolean peerError;
        // bytes received of each file, by transfer ("wifi" or "mobile")
        public Map<String, long[]> received = new HashMap<>();
    }

    public final Map<String, String> accounts = new HashMap<>();
    public final Map<String, Key> keys = new ConcurrentHashMap<>();
    public final SecureRandom random = new SecureRandom();
    public Path folder;
    public long limit;
    public HttpServer server;
    public String url;

    public static void main(String[] args) throws IOException {
        TransferServer server = new TransferServer(Integer.parseInt(args[0]), Paths.get(args[1]), Long.parseLong(args[2]));
        for (int i = 3; i + 1 < args.length; i += 2) {
            server.accounts.put(args[i], args[i + 1]);
        }
        System.out.println("Transfer server at " + server.url + ", storing in " + args[1]);
    }

    public TransferServer(int port, Path folder, long limit) throws IOException {
        this.folder = folder;
        this.limit = limit;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                System.out.println(exchange.getRequestURI() + ": " + e);
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        if (path[0].equals("upload")) {
            upload(exchange, keys.get(path[1]), path[2], Integer.parseInt(path[3]));
            return;
        } else if (path[0].equals("thumbnail")) {
            respond(exchange, 200, thumbnail(keys.get(path[1])));
            return;
        }
        String user = exchange.getRequestHeaders().getFirst("Authorization");
        user = user == null ? "" : new String(Base64.getDecoder().decode(user.substring(6)), StandardCharsets.UTF_8);
        int colon = user.indexOf(':');
        if (colon < 0 || !user.substring(colon + 1).equals(accounts.get(user.substring(0, colon)))) {
            respond(exchange, 401, null);
            return;
        }
        user = user.substring(0, colon);
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Key key = path[0].equals("key") && path[1].equals("create") ? new Key() : keys.get(path[path.length - 1]);
        if (key == null) {
            respond(exchange, 404, null);
        } else if (key.owner != null && !key.owner.equals(user)) {
            respond(exchange, 403, null);
        } else if (path[0].equals("transfer") && System.currentTimeMillis() > key.expiresTime) {
            respond(exchange, 410, null);
        } else if (path[0].equals("key")) {
            respond(exchange, 200, requestKey(key, user, body));
        } else if (path[0].equals("transfer")) {
            synchronized (key) {
                respond(exchange, 200, transfer(key, body));
            }
        } else {
            respond(exchange, 404, null);
        }
    }

    public JSONObject requestKey(Key key, String user, JSONObject request) throws Exception {
        if (key.owner == null) {
            key.owner = user;
            key.key = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            key.createdTime = System.currentTimeMillis();
            keys.put(key.key, key);
        }
        synchronized (key) {
            key.request = request;
            key.received.clear();
            key.states.clear();
            key.peerError = false;
            int timeout = request.optString("mode").equals("upload") ? request.optInt("timeout", 600) : 600;
            key.expiresTime = key.createdTime + timeout * 1000L;
        }
        System.out.println("key " + key.key + " of " + user + ": " + request);
        JSONObject answer = new JSONObject();
        answer.put("key", key.key);
        answer.put("link", url + "d/" + key.key);
        answer.put("server", url);
        answer.put("expires_time", key.expiresTime);
        answer.put("created_time", key.createdTime);
        answer.put("region", request.optString("region", null));
        answer.put("thumbnail_url", url + "thumbnail/" + key.key);
        return answer;
    }

    public JSONObject transfer(Key key, JSONObject request) throws Exception {
        String state = request.getString("state");
        String kind = request.optBoolean("wifi") ? "wifi" : "mobile";
        JSONArray files = key.request.getJSONArray("file");
        long[] received = key.received.computeIfAbsent(kind, k -> new long[files.length()]);
        System.out.println("key " + key.key + " " + kind + ": " + request);
        JSONObject answer = new JSONObject();
        if (state.equals("cancel") || state.equals("fail")) {
            key.states.put(kind, state + " " + request.optString("error", ""));
            answer.put("state", state);
            return answer;
        }
        if (key.states.containsValue("complete")) {
            // the other transfer of the key completed first: this one is not needed any more
            key.states.put(kind, "cancel");
            answer.put("state", "cancel");
            return answer;
        }
        if (key.peerError) {
            answer.put("state", "fail");
            answer.put("peer_error", true);
            return answer;
        }
        boolean all = true;
        for (int i = 0; i < files.length(); i++) {
            all &= received[i] >= files.getJSONObject(i).getLong("size");
        }
        if (state.equals("complete") && all) {
            Path target = Files.createDirectories(folder.resolve(key.key));
            for (int i = 0; i < files.length(); i++) {
                String name = files.getJSONObject(i).getString("name");
                Path part = part(key, kind, name);
                if (Files.exists(part)) {
                    Files.move(part, target.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            key.states.put(kind, state);
            System.out.println("key " + key.key + ": stored " + files.length() + " files from " + kind);
            answer.put("state", state);
            return answer;
        }
        JSONArray channels = new JSONArray();
        for (int i = 0; i < files.length(); i++) {
            JSONObject channel = new JSONObject();
            channel.put("url", url + "upload/" + key.key + "/" + kind + "/" + i);
            channel.put("offset", received[i]);
            channel.put("progress", received[i]);
            channels.put(channel);
        }
        answer.put("state", "transfer");
        // the receiving peer takes a direct transfer, the server itself an upload
        answer.put("channel_type", key.request.optString("mode").equals("direct") ? 1 : 3);
        answer.put("channels", channels);
        return answer;
    }

    // writes the bytes at the offset the sender announced, apart for each transfer of the key
    public void upload(HttpExchange exchange, Key key, String kind, int index) throws Exception {
        if (key == null || key.request == null) {
            respond(exchange, 404, null);
            return;
        }
        JSONArray files = key.request.getJSONArray("file");
        long total = 0;
        for (int i = 0; i < files.length(); i++) {
            total += files.getJSONObject(i).getLong("size");
        }
        if (limit > 0 && total > limit) {
            // the receiving side has no room for the files
            key.peerError = true;
            respond(exchange, 507, null);
            return;
        }
        long[] received;
        synchronized (key) {
            received = key.received.computeIfAbsent(kind, k -> new long[files.length()]);
        }
        long offset = Long.parseLong(exchange.getRequestHeaders().getFirst("Upload-Offset"));
        Path part = part(key, kind, files.getJSONObject(index).getString("name"));
        Files.createDirectories(part.getParent());
        try (RandomAccessFile file = new RandomAccessFile(part.toFile(), "rw"); InputStream in = exchange.getRequestBody()) {
            file.seek(offset);
            byte[] buffer = new byte[8192];
            long position = offset;
            int n;
            while ((n = in.read(buffer)) > 0) {
                file.write(buffer, 0, n);
                position += n;
                synchronized (key) {
                    if (offset <= received[index]) {
                        received[index] = Math.max(received[index], position);
                    }
                }
            }
        }
        respond(exchange, 200, null);
    }

    // the key's picture: a bar a file, as high as its share of the largest
    public byte[] thumbnail(Key key) throws Exception {
        JSONArray files = key.request.getJSONArray("file");
        long largest = 1;
        for (int i = 0; i < files.length(); i++) {
            largest = Math.max(largest, files.getJSONObject(i).getLong("size"));
        }
        BufferedImage image = new BufferedImage(16 * files.length(), 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < files.length(); i++) {
            int height = (int) (64 * files.getJSONObject(i).getLong("size") / largest);
            image.getGraphics().fillRect(16 * i + 2, 64 - height, 12, height);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    public Path part(Key key, String kind, String name) {
        return folder.resolve(".parts").resolve(key.key + "-" + kind).resolve(name);
    }

    // body: a JSONObject, the bytes of a picture or null
    public static void respond(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] body = json == null ? new byte[0] : json instanceof byte[] ? (byte[]) json
                : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
