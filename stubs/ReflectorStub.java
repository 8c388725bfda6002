/*
 * Stand-in for an SvxReflector server speaking protocol V2, for running and testing the app here
 * (Debian's svxreflector speaks only protocol 1.0). Written from the client's side of the
 * protocol; it is not the real server.
 *
 * Run: java stubs/ReflectorStub.java <config file>
 * Config lines: "port=5300" (TCP and UDP, loopback; 0 takes a free port), "codecs=OPUS",
 * and "key.<CALLSIGN>=<auth key>" for each callsign. Prints "LISTENING <port>" when ready and
 * "CONNECTION <address>" for each TCP connection it accepts.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ReflectorStub {
    static final int MSG_HEARTBEAT = 1, MSG_PROTO_VER = 5, MSG_AUTH_CHALLENGE = 10, MSG_AUTH_RESPONSE = 11,
            MSG_AUTH_OK = 12, MSG_ERROR = 13, MSG_SERVER_INFO = 100, MSG_NODE_JOINED = 102, MSG_NODE_LEFT = 103,
            MSG_TALKER_START = 104, MSG_TALKER_STOP = 105, MSG_SELECT_TG = 106, MSG_TG_MONITOR = 107,
            MSG_NODE_INFO = 111;
    static final int UDP_HEARTBEAT = 1, UDP_AUDIO = 101, UDP_FLUSH = 102;

    static final Object lock = new Object();
    static final Map<Integer, Client> clients = new HashMap<>();
    static final Map<Long, Client> talkers = new HashMap<>();
    static final Map<String, String> keys = new HashMap<>();
    static final List<String> codecs = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();
    static DatagramSocket udp;
    static int nextId = 1;

    static class Client {
        final Socket socket;
        int id;
        String callsign;
        long tg;
        Set<Long> monitor = new HashSet<>();
        SocketAddress udpAddr;
        int udpSeq;
        Client(Socket socket) { this.socket = socket; }

        void send(int type, byte[] fields) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int len = 2 + fields.length;
            b.write(len >>> 24); b.write(len >>> 16); b.write(len >>> 8); b.write(len);
            b.write(type >>> 8); b.write(type);
            b.writeBytes(fields);
            synchronized (this) {
                try { socket.getOutputStream().write(b.toByteArray()); } catch (IOException ignored) { }
            }
        }

        void sendUdp(int type, byte[] body) {
            if (udpAddr == null) return;
            byte[] d = new Fields().u16(type).u16(id).u16(udpSeq).bytes(body).done();
            udpSeq = (udpSeq + 1) & 0xFFFF;
            try { udp.send(new DatagramPacket(d, d.length, udpAddr)); } catch (IOException ignored) { }
        }
    }

    static class Fields {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        Fields u16(int v) { b.write(v >>> 8); b.write(v); return this; }
        Fields u32(long v) { for (int i = 3; i >= 0; i--) b.write((int) (v >>> (i * 8))); return this; }
        Fields bytes(byte[] v) { b.writeBytes(v); return this; }
        Fields str(String s) { byte[] v = s.getBytes(StandardCharsets.UTF_8); return u16(v.length).bytes(v); }
        byte[] done() { return b.toByteArray(); }
    }

    public static void main(String[] args) throws Exception {
        int port = 5300;
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
            if (k.equals("port")) port = Integer.parseInt(v);
            else if (k.equals("codecs")) codecs.addAll(Arrays.asList(v.split("\\s*,\\s*")));
            else if (k.startsWith("key.")) keys.put(k.substring(4), v);
        }
        InetAddress lo = InetAddress.getLoopbackAddress();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(lo, port));
        udp = new DatagramSocket(new InetSocketAddress(lo, server.getLocalPort()));
        Thread u = new Thread(ReflectorStub::udpLoop, "udp");
        u.setDaemon(true);
        u.start();
        System.out.println("LISTENING " + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket s = server.accept();
            s.setTcpNoDelay(true);
            System.out.println("CONNECTION " + s.getRemoteSocketAddress());
            System.out.flush();
            new Thread(() -> serve(new Client(s)), "tcp").start();
        }
    }

    /**
     * Messages are read until the socket fails, and no heartbeat timeout ever ends a session here,
     * whereas the real SvxReflector drops a client whose heartbeats stop.
     */
    static void serve(Client c) {
        byte[] challenge = null;
        try (Socket s = c.socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                int len = in.readInt();
                byte[] payload = new byte[len];
                in.readFully(payload);
                DataInputStream f = new DataInputStream(new ByteArrayInputStream(payload));
                int type = f.readUnsignedShort();
                if (type == MSG_PROTO_VER) {
                    int major = f.readUnsignedShort();
                    if (major != 2) { c.send(MSG_ERROR, new Fields().str("Unsupported protocol version " + major).done()); return; }
                    challenge = new byte[20];
                    random.nextBytes(challenge);
                    c.send(MSG_AUTH_CHALLENGE, new Fields().u16(20).bytes(challenge).done());
                } else if (type == MSG_AUTH_RESPONSE && challenge != null && c.callsign == null) {
                    String callsign = readStr(f);
                    byte[] digest = new byte[f.readUnsignedShort()];
                    f.readFully(digest);
                    String key = keys.get(callsign);
                    if (key == null || !MessageDigest.isEqual(hmac(key, challenge), digest)) {
                        c.send(MSG_ERROR, new Fields().str("Access denied").done());
                        return;
                    }
                    login(c, callsign);
                } else if (c.callsign == null) {
                    continue;
                } else if (type == MSG_SELECT_TG) {
                    long tg = f.readInt() & 0xFFFFFFFFL;
                    synchronized (lock) { c.tg = tg; }
                } else if (type == MSG_TG_MONITOR) {
                    Set<Long> m = new HashSet<>();
                    for (int n = f.readUnsignedShort(); n > 0; n--) m.add(f.readInt() & 0xFFFFFFFFL);
                    synchronized (lock) { c.monitor = m; }
                }
                // MSG_HEARTBEAT and MSG_NODE_INFO are accepted as they are.
            }
        } catch (IOException ignored) {
        } finally {
            logout(c);
        }
    }

    static void login(Client c, String callsign) {
        synchronized (lock) {
            while (nextId == 0 || clients.containsKey(nextId)) nextId = (nextId + 1) & 0xFFFF;
            c.id = nextId;
            nextId = (nextId + 1) & 0xFFFF;
            c.callsign = callsign;
            List<String> others = new ArrayList<>();
            for (Client o : clients.values()) others.add(o.callsign);
            c.send(MSG_AUTH_OK, new byte[0]);
            Fields info = new Fields().u16(0).u16(c.id).u16(others.size());
            for (String n : others) info.str(n);
            info.u16(codecs.size());
            for (String n : codecs) info.str(n);
            c.send(MSG_SERVER_INFO, info.done());
            byte[] joined = new Fields().str(callsign).done();
            for (Client o : clients.values()) o.send(MSG_NODE_JOINED, joined);
            clients.put(c.id, c);
        }
    }

    static void logout(Client c) {
        synchronized (lock) {
            if (c.callsign == null || clients.remove(c.id) != c) return;
            for (Map.Entry<Long, Client> t : new ArrayList<>(talkers.entrySet())) {
                if (t.getValue() == c) endTalk(t.getKey(), c);
            }
            Fields left = new Fields().str(c.callsign);
            if (c.tg != 0) left.str(Long.toString(c.tg));
            for (Client o : clients.values()) o.send(MSG_NODE_LEFT, left.done());
        }
    }

    static void udpLoop() {
        byte[] buf = new byte[8192];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (p.getLength() < 6) continue;
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(buf, 0, p.getLength()));
                int type = d.readUnsignedShort(), id = d.readUnsignedShort();
                d.readUnsignedShort();
                synchronized (lock) {
                    Client c = clients.get(id);
                    if (c == null) continue;
                    if (type == UDP_HEARTBEAT) {
                        c.udpAddr = p.getSocketAddress();
                    } else if (type == UDP_AUDIO && c.tg != 0) {
                        Client talker = talkers.get(c.tg);
                        if (talker == null) {
                            talkers.put(c.tg, c);
                            tellTalker(MSG_TALKER_START, c.tg, c);
                        } else if (talker != c) {
                            continue;
                        }
                        byte[] body = Arrays.copyOfRange(buf, 6, p.getLength());
                        for (Client o : clients.values()) if (o != c && o.tg == c.tg) o.sendUdp(UDP_AUDIO, body);
                    } else if (type == UDP_FLUSH && talkers.get(c.tg) == c) {
                        endTalk(c.tg, c);
                    }
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Ends the talker's transmission on tg; called with lock held. */
    static void endTalk(long tg, Client talker) {
        talkers.remove(tg);
        tellTalker(MSG_TALKER_STOP, tg, talker);
        for (Client o : clients.values()) if (o != talker && o.tg == tg) o.sendUdp(UDP_FLUSH, new byte[0]);
    }

    static void tellTalker(int type, long tg, Client talker) {
        byte[] fields = new Fields().u32(tg).str(talker.callsign).done();
        for (Client o : clients.values()) if (o.tg == tg || o.monitor.contains(tg)) o.send(type, fields);
    }

    static String readStr(DataInputStream f) throws IOException {
        byte[] b = new byte[f.readUnsignedShort()];
        f.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static byte[] hmac(String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
