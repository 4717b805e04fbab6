// Stand-in for the app's long-connection server (NetConfig.HOST:PORT, the TCP link of BackService and CommandSender):
// a plain relay on this machine that logs members in, answers heartbeats and passes device and control frames to the partner.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The frames are the ones BackService.sendMessage writes: {@code 7e CMD PAYLOAD XOR 7e fe}, XOR over CMD and
 * PAYLOAD; PAYLOAD starts with the sender's member id in 5 bytes (LOGIN: phone in 6 bytes, then the id).
 * <ul>
 * <li>LOGIN dd: the connection now belongs to that member; ack {@code 7e dd 01 dc 7e}.</li>
 * <li>HEART e0: ack 01 when the connection is logged in as that member, else 00 (the app then logs in again).
 * A member may hold several connections (the app never closes one); relays go to the latest login.</li>
 * <li>DEVICE e3 / CONTROL e1 (id, destination id, data): the destination must be the sender's partner
 * ({@link PairRoutes#partnerOf}; destination 0 means "my partner"). Passed on to the partner's connection as
 * DEVICE e4 / CONTROL e2: the same frame with the command changed, the partner's id as destination, the XOR
 * recomputed and without the closing fe (BackService's reader only takes reads that end in 7e). The sender gets {@code 7e CMD STATUS CMD^STATUS 7e}: 01 passed on,
 * 00 not logged in / bad frame, 03 partner offline, 04 not a pair (HeartbeatManager's codes).</li>
 * </ul>
 * One frame per write, with a short gap, because the app's reader handles each read as one frame.
 * Start it before the app's NetConfig class is first loaded: {@link #start()} sets the HOST and PORT properties it reads.
 */
public class LongConnection {

    public static final int LOGIN = 0xdd, HEART = 0xe0, CONTROL = 0xe1, CONTROL_RELAY = 0xe2,
            DEVICE = 0xe3, DEVICE_RELAY = 0xe4;
    public static final int OK = 1, FAILED = 0, OFFLINE = 3, NOT_PAIR = 4;

    private static LongConnection instance;

    private final ServerSocket server;
    private final Set<Conn> connections = Collections.newSetFromMap(new ConcurrentHashMap<Conn, Boolean>());
    private final Map<Long, Conn> online = new ConcurrentHashMap<>();
    private final Map<Long, List<byte[]>> received = new ConcurrentHashMap<>();
    private final Map<Long, List<byte[]>> sent = new ConcurrentHashMap<>();

    private LongConnection() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "standin-tcp-accept");
        t.setDaemon(true);
        t.start();
    }

    /** The running server (started on first use); the app's HOST / PORT settings point at it. */
    public static synchronized LongConnection start() {
        if (instance == null) {
            try {
                instance = new LongConnection();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("HOST", "127.0.0.1");
            System.setProperty("PORT", String.valueOf(instance.port()));
        }
        return instance;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Forgets who is logged in and what was received and sent. Sockets stay open: the app never reconnects. */
    public synchronized void reset() {
        online.clear();
        received.clear();
        sent.clear();
        for (Conn c : connections) {
            c.member = 0;
        }
    }

    /** The frames that reached the server from this member, as the app wrote them (7e ... 7e fe), oldest first. */
    public List<byte[]> received(long memberId) {
        return copy(received.get(memberId));
    }

    /** The frames the server wrote to this member's connection (acks and relays), oldest first. */
    public List<byte[]> sent(long memberId) {
        return copy(sent.get(memberId));
    }

    /** How many frames with this command byte the member has sent (e.g. {@link #CONTROL}). */
    public int count(long memberId, int cmd) {
        int n = 0;
        for (byte[] f : received(memberId)) {
            if ((f[1] & 0xff) == cmd) {
                n++;
            }
        }
        return n;
    }

    /** Whether the member is logged in on an open connection. */
    public boolean online(long memberId) {
        return online.containsKey(memberId);
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x ", x & 0xff));
        }
        return sb.toString().trim();
    }

    // ---- the link ----

    private class Conn {
        final Socket socket;
        volatile long member;
        private byte[] pending = new byte[0];

        Conn(Socket socket) {
            this.socket = socket;
        }

        void read() {
            try {
                InputStream in = socket.getInputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    byte[] all = Arrays.copyOf(pending, pending.length + n);
                    System.arraycopy(buf, 0, all, pending.length, n);
                    pending = all;
                    byte[] frame;
                    while ((frame = nextFrame()) != null) {
                        handle(this, frame);
                    }
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                close();
            }
        }

        /** Cuts one whole frame (7e ... 7e fe) off the front of what was read so far, or null when incomplete. */
        private byte[] nextFrame() {
            int start = 0;
            while (start < pending.length && pending[start] != 0x7e) {
                start++;
            }
            pending = Arrays.copyOfRange(pending, start, pending.length);
            if (pending.length < 4) {
                return null;
            }
            int cmd = pending[1] & 0xff;
            int want = cmd == LOGIN || cmd == DEVICE ? 16 : cmd == HEART ? 10 : cmd == CONTROL ? 36 : -1;
            int end = -1;
            if (want > 0 && pending.length >= want && pending[want - 2] == 0x7e && pending[want - 1] == (byte) 0xfe) {
                end = want;
            } else {
                for (int i = 2; i + 1 < pending.length; i++) {
                    if (pending[i] == 0x7e && pending[i + 1] == (byte) 0xfe) {
                        end = i + 2;
                        break;
                    }
                }
            }
            if (end < 0) {
                if (pending.length > 8192) {
                    pending = new byte[0];
                }
                return null;
            }
            byte[] frame = Arrays.copyOf(pending, end);
            pending = Arrays.copyOfRange(pending, end, pending.length);
            return frame;
        }

        synchronized void send(byte[] frame) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame);
                out.flush();
                record(sent, member, frame);
                log("-> " + member + " " + hex(frame));
                Thread.sleep(30);
            } catch (IOException e) {
                close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        void close() {
            connections.remove(this);
            if (member != 0) {
                online.remove(member, this);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                final Conn c = new Conn(s);
                connections.add(c);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        c.read();
                    }
                }, "standin-tcp-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // keep accepting
            }
        }
    }

    private void handle(Conn c, byte[] frame) {
        int cmd = frame[1] & 0xff;
        byte[] p = Arrays.copyOfRange(frame, 2, Math.max(2, frame.length - 3));
        long uid = p.length < 5 ? 0 : id(p, cmd == LOGIN ? p.length - 5 : 0);
        record(received, uid, frame);
        log("<- " + uid + " " + hex(frame));
        int status;
        synchronized (this) {
            if (cmd == LOGIN) {
                status = uid > 0 && p.length >= 11 ? OK : FAILED;
                if (status == OK) {
                    if (c.member != 0 && c.member != uid) {
                        online.remove(c.member, c);
                    }
                    c.member = uid;
                    online.put(uid, c);
                }
            } else if (cmd == HEART) {
                status = uid > 0 && c.member == uid ? OK : FAILED;
            } else if (cmd == DEVICE || cmd == CONTROL) {
                status = relay(c, uid, cmd, frame, p);
            } else {
                return;
            }
        }
        c.send(new byte[]{0x7e, (byte) cmd, (byte) status, (byte) (cmd ^ status), 0x7e});
    }

    /** Passes a DEVICE / CONTROL frame to the sender's partner; returns the status for the sender. */
    private int relay(Conn c, long uid, int cmd, byte[] frame, byte[] p) {
        if (uid <= 0 || c.member != uid || p.length < (cmd == DEVICE ? 11 : 12)) {
            return FAILED;
        }
        long dst = id(p, 5);
        long partner = PairRoutes.partnerOf(Backend.start(), uid);
        if (partner <= 0 || (dst != 0 && dst != partner)) {
            return NOT_PAIR;
        }
        Conn target = online.get(partner);
        if (target == null) {
            return OFFLINE;
        }
        byte[] r = Arrays.copyOf(frame, frame.length - 1);
        r[1] = (byte) (cmd + 1);
        for (int i = 0; i < 5; i++) {
            r[7 + i] = (byte) (partner >>> (8 * (4 - i)));
        }
        byte x = 0;
        for (int i = 1; i < r.length - 2; i++) {
            x ^= r[i];
        }
        r[r.length - 2] = x;
        target.send(r);
        return OK;
    }

    /** A member id: 5 bytes, big-endian. */
    private static long id(byte[] p, int off) {
        long v = 0;
        for (int i = 0; i < 5; i++) {
            v = (v << 8) | (p[off + i] & 0xff);
        }
        return v;
    }

    private static void record(Map<Long, List<byte[]>> map, long member, byte[] frame) {
        List<byte[]> list = map.get(member);
        if (list == null) {
            map.putIfAbsent(member, Collections.synchronizedList(new ArrayList<byte[]>()));
            list = map.get(member);
        }
        list.add(frame);
    }

    private static List<byte[]> copy(List<byte[]> list) {
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    static void log(String line) {
        if (!"false".equals(System.getProperty("standin.log"))) {
            System.out.println("[tcp] " + line);
        }
    }
}
