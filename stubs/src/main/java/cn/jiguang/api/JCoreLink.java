/*
 * Stand-in for the push core ("JCore"): its link to the server, a TCP connection to the host and
 * port that the host app's meta-data name. Frames are: int length of the rest, short cmd,
 * short version, long rid, long msgId, body. Cmd 0 logs in: the client sends its app key and uid
 * (0 at first), the server answers the uid and registration id it gives.
 */
package cn.jiguang.api;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class JCoreLink implements Runnable {

    static final long RECONNECT_MILLIS = 1000;

    volatile long uid;
    volatile String registrationId = "";
    private volatile DataOutputStream out;
    private volatile boolean connected;

    void start() {
        Thread thread = new Thread(this, "JCore-link");
        thread.setDaemon(true);
        thread.start();
    }

    boolean isConnected() {
        return connected;
    }

    @Override
    public void run() {
        while (true) {
            String host = JCoreManager.metaString(JCoreManager.META_SERVER_HOST);
            String port = JCoreManager.metaString(JCoreManager.META_SERVER_PORT);
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port)) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 5000);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    out = new DataOutputStream(socket.getOutputStream());
                    login(in);
                    connected = true;
                    JCoreManager.onLinkEvent(1);
                    while (true) {
                        int length = in.readInt();
                        int cmd = in.readShort();
                        int version = in.readShort();
                        long rid = in.readLong();
                        long msgId = in.readLong();
                        byte[] body = new byte[length - 20];
                        in.readFully(body);
                        JCoreManager.onPacket(cmd, version, rid, msgId, body);
                    }
                } catch (Throwable e) {
                    Log.d(JCoreManager.TAG, "link to " + host + ":" + port + " down: " + e);
                }
                out = null;
                if (connected) {
                    connected = false;
                    JCoreManager.onLinkEvent(-1);
                }
            }
            try {
                Thread.sleep(RECONNECT_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void login(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeUTF(JCoreManager.metaString(JCoreManager.META_APPKEY));
        body.writeLong(uid);
        if (!send(0, 1, 0, 0, bytes.toByteArray())) {
            throw new IOException("login not sent");
        }
        in.readInt();
        if (in.readShort() != 0) {
            throw new IOException("login refused");
        }
        in.readShort();
        in.readLong();
        in.readLong();
        uid = in.readLong();
        registrationId = in.readUTF();
    }

    synchronized boolean send(int cmd, int version, long rid, long msgId, byte[] body) {
        DataOutputStream stream = out;
        if (stream == null) {
            return false;
        }
        try {
            byte[] data = body == null ? new byte[0] : body;
            stream.writeInt(20 + data.length);
            stream.writeShort(cmd);
            stream.writeShort(version);
            stream.writeLong(rid);
            stream.writeLong(msgId);
            stream.write(data);
            stream.flush();
            return true;
        } catch (IOException e) {
            Log.w(JCoreManager.TAG, "send cmd " + cmd + " failed: " + e);
            return false;
        }
    }
}
