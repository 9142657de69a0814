/*
 * Stand-in for the ad service that the SDK talks to: a plain local server, not the real service.
 * It keeps the push core's link (TCP, frames as JCoreLink writes them), answers ad requests from an
 * ads file that whoever starts it gives it, takes event uploads, serves files from a folder, and
 * logs what it received. No targeting, no bidding. Files go out at about 250 KB/s.
 *
 * Ads file: {"native": {"<ad position>": [ad, ...]}, "sdk": [ad, ...], "notify": [ad, ...]}, in the
 * JSON the SDK parses; "{http}" in it becomes this server's address (http://127.0.0.1:port). Run by itself:
 * java adserver.AdServer <tcp port> <http port> <ads file> <files folder>
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServer {

    /** Answer code for an ad request that the ads file has no ads for. */
    public static final int NO_AD = 4004;

    private final String adsTemplate;
    private final File filesDir;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong nextUid = new AtomicLong(10000);
    private final AtomicLong nextMsgId = new AtomicLong(1);
    private ServerSocket linkSocket;
    private HttpServer http;
    private JSONObject ads;

    public AdServer(String adsJson, File filesDir) {
        this.adsTemplate = adsJson;
        this.filesDir = filesDir;
    }

    public static void main(String[] args) throws Exception {
        AdServer server = new AdServer(new String(Files.readAllBytes(new File(args[2]).toPath()), StandardCharsets.UTF_8), new File(args[3]));
        server.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("ad server on link port " + args[0] + ", http port " + args[1]);
    }

    public void start(int linkPort, int httpPort) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::onHttp);
        http.start();
        ads = new JSONObject(adsTemplate.replace("{http}", "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort()));
        linkSocket = new ServerSocket();
        linkSocket.setReuseAddress(true);
        linkSocket.bind(new InetSocketAddress(loopback, linkPort));
        Thread acceptor = new Thread(this::accept, "adserver-link");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        linkSocket.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
        http.stop(0);
    }

    /** What the server received so far, one line each. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[ad server] " + line);
    }

    // ---- the link ----

    private void accept() {
        while (!linkSocket.isClosed()) {
            try {
                Socket client = linkSocket.accept();
                clients.add(client);
                Thread reader = new Thread(() -> serve(client), "adserver-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            String[] appKey = {""};
            while (true) {
                int length = in.readInt();
                int cmd = in.readShort();
                int version = in.readShort();
                long rid = in.readLong();
                long msgId = in.readLong();
                byte[] body = new byte[length - 20];
                in.readFully(body);
                onPacket(out, appKey, cmd, version, rid, msgId, body);
            }
        } catch (Exception e) {
            clients.remove(client);
        }
    }

    private static void send(DataOutputStream out, int cmd, int version, long rid, long msgId, byte[] body) throws IOException {
        synchronized (out) {
            out.writeInt(20 + body.length);
            out.writeShort(cmd);
            out.writeShort(version);
            out.writeLong(rid);
            out.writeLong(msgId);
            out.write(body);
            out.flush();
        }
    }

    private static String readString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getShort() & 0xffff];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void onPacket(DataOutputStream out, String[] appKey, int cmd, int version, long rid, long msgId, byte[] body) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(body);
        switch (cmd) {
            case 0: {
                DataInputStream login = new DataInputStream(new ByteArrayInputStream(body));
                appKey[0] = login.readUTF();
                long uid = login.readLong();
                if (uid == 0) {
                    uid = nextUid.incrementAndGet();
                }
                log("link login appKey=" + appKey[0] + " uid=" + uid);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream reply = new DataOutputStream(bytes);
                reply.writeLong(uid);
                reply.writeUTF("reg" + uid);
                send(out, 0, version, rid, 0, bytes.toByteArray());
                break;
            }
            case 34: {
                buffer.get();
                String adKey = readString(buffer);
                String deviceInfo = readString(buffer);
                JSONObject extra = new JSONObject(readString(buffer));
                String[] key = adKey.split("\\$\\$", -1);
                log("link cmd34 adKey=" + adKey + " deviceInfo=" + deviceInfo + " extra=" + extra);
                JSONArray list = ads.optJSONObject("native") == null ? null : ads.getJSONObject("native").optJSONArray(key[0]);
                answer(out, appKey[0], 34, version, rid, key[3], list, extra, 106);
                break;
            }
            case 35: {
                buffer.position(6);
                String packageInfo = readString(buffer);
                String deviceInfo = readString(buffer);
                String adKey = readString(buffer);
                JSONObject extra = new JSONObject(readString(buffer));
                String[] key = adKey.split("\\$\\$", -1);
                boolean notify = extra.optInt("ad_type") == 1;
                log("link cmd35 " + (notify ? "notify" : "native") + " adKey=" + adKey + " probe=" + packageInfo + " deviceInfo=" + deviceInfo + " extra=" + extra);
                answer(out, appKey[0], 35, version, rid, key[3], ads.optJSONArray(notify ? "notify" : "sdk"), extra, notify ? 105 : 106);
                break;
            }
            case 106:
                log("link ack cmd106 rid=" + rid + " type=" + buffer.get(2) + " msgId=" + buffer.getLong(3));
                break;
            default:
                log("link cmd" + cmd + " not handled");
        }
    }

    /**
     * Replies to the request with a code, then pushes the ads (cmd 105) with the request's sequence:
     * type 106 carries native ads, type 105 a notify ad.
     */
    private void answer(DataOutputStream out, String appKey, int cmd, int version, long rid, String sequence, JSONArray list, JSONObject extra, int type) throws Exception {
        int code = list == null || list.length() == 0 ? NO_AD : 0;
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("extra", new JSONObject().put("sequence", sequence).put("reqInterval", 0).toString());
        byte[] json = reply.toString().getBytes(StandardCharsets.UTF_8);
        send(out, cmd, version, rid, 0, ByteBuffer.allocate(2 + json.length).putShort((short) json.length).put(json).array());
        if (code != 0) {
            log("link answer cmd" + cmd + " sequence=" + sequence + " code=" + code);
            return;
        }
        int count = Math.max(1, new JSONObject(extra.optString("content", "{}")).optInt("ad_count", 1));
        JSONObject push;
        if (type == 105) {
            push = new JSONObject(list.getJSONObject(0).toString());
        } else {
            JSONArray contents = new JSONArray();
            for (int i = 0; i < Math.min(count, list.length()); i++) {
                contents.put(list.get(i));
            }
            push = new JSONObject().put("render_type", extra.optInt("render_type")).put("contents", contents);
        }
        push.put("sequence_id", sequence);
        long msgId = nextMsgId.getAndIncrement();
        byte[] text = ("jad\n" + appKey + "\n" + push).getBytes(StandardCharsets.UTF_8);
        byte[] body = ByteBuffer.allocate(11 + text.length).put((byte) type).putLong(msgId).putShort((short) text.length).put(text).array();
        log("link push cmd105 type=" + type + " msgId=" + msgId + " sequence=" + sequence + " ads=" + (type == 105 ? 1 : push.getJSONArray("contents").length()));
        send(out, 105, 1, rid, msgId, body);
    }

    // ---- HTTP ----

    private void onHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] answer;
        try {
            if (path.startsWith("/files/")) {
                File file = new File(filesDir, path.substring("/files/".length()));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(filesDir.getCanonicalPath())) {
                    log("http file " + path + " not found");
                    reply(exchange, 404, new byte[0]);
                    return;
                }
                log("http file " + path);
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, data.length);
                // 8 KB every 30 ms, about 250 KB/s as over a slow network: a download can be paused
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int offset = 0; offset < data.length; offset += 8192) {
                        if (offset > 0) {
                            Thread.sleep(30);
                        }
                        out.write(data, offset, Math.min(8192, data.length - offset));
                        out.flush();
                    }
                } catch (IOException e) {
                    log("http file " + path + " not finished: " + e.getMessage());
                }
                return;
            }
            switch (path) {
                case "/event":
                case "/analytics": {
                    // AES/CBC/PKCS5 (key = iv = "AES_KEY_16_BYTES") of gzip(JSON), as the SDK sends them
                    JSONObject report = new JSONObject(new String(gunzip(aes("AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8), body)), StandardCharsets.UTF_8));
                    JSONArray content = report.getJSONArray("content");
                    for (int i = 0; i < content.length(); i++) {
                        log("http " + path.substring(1) + " app_key=" + report.optString("app_key") + " uid=" + report.optLong("uid") + " " + content.get(i));
                    }
                    answer = "0".getBytes(StandardCharsets.UTF_8);
                    break;
                }
                case "/probe": {
                    // the key travels in the authorization header: base64url("uid:signature:key")
                    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                    String[] parts = new String(Base64.getUrlDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8).split(":");
                    byte[] plain = gunzip(aes(parts[2].getBytes(StandardCharsets.UTF_8), "YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8), body));
                    log("http probe uid=" + parts[0] + " " + new String(plain, StandardCharsets.UTF_8));
                    // the answer would be encrypted with a key the SDK keeps hidden, which this server doesn't have
                    answer = new byte[0];
                    break;
                }
                case "/list":
                case "/native_config":
                case "/notify_config":
                    // the bodies are encrypted with the SDK's hidden keys; logged as they come
                    log("http " + path.substring(1) + " authorization=" + exchange.getRequestHeaders().getFirst("Authorization")
                            + " body=" + new String(body, StandardCharsets.UTF_8));
                    answer = new byte[0];
                    break;
                default:
                    log("http " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
                    answer = "ok".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log("http " + path + " bad request: " + e);
            reply(exchange, 400, new byte[0]);
            return;
        }
        reply(exchange, 200, answer);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] aes(byte[] key, byte[] data) throws Exception {
        return aes(key, key, data);
    }

    private static byte[] aes(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        return new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
    }
}
