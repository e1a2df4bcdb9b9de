/*
 * Stand-in for the message server: one client link. It does the server side of the handshake
 * (hello: an ignored int, the protocol version, a parameter; then the client's greeting and reply),
 * reads frames ([int length incl. header][int 0x9955EEAA] payload; 8 bytes or less is a keep-alive)
 * and hands each to the Broker; frames to the client go out in order through a writer thread.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

final class ClientLink
{
    static final int PROTOCOL_VERSION = 3;
    private static final int GREETING_MAGIC = 0x7799AADD;
    static final int FRAME_MAGIC = 0x9955EEAA;
    private static final byte[] END = new byte[0];

    private final StubServer server;
    private final Socket socket;
    private final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<byte[]>();
    private volatile boolean closed;

    // connection state, guarded by the Broker
    long id;
    boolean loggedIn, started;
    String user, clientID;
    final Map<Long, Broker.Session> sessions = new HashMap<Long, Broker.Session>();
    final Set<String> tempDests = new HashSet<String>();

    ClientLink(StubServer server, Socket socket)
    {
        this.server = server;
        this.socket = socket;
    }

    void start()
    {
        Thread r = new Thread(this::readLoop, "stub-server-link-reader");
        Thread w = new Thread(this::writeLoop, "stub-server-link-writer");
        r.setDaemon(true);
        w.setDaemon(true);
        r.start();
        w.start();
    }

    /** Queues a whole frame for the client. */
    void send(byte[] frame)
    {
        if (!closed)
            out.add(frame);
    }

    void close()
    {
        synchronized (this) {
            if (closed)
                return;
            closed = true;
        }
        out.add(END);
        try {
            socket.close();
        } catch (IOException e) {
        }
        if (server.stopped && server.backup != null)
            server.broker.orphaned(this);       // the backup keeps the connection
        else
            server.broker.disconnected(this);
        server.linkClosed(this);
    }

    private void readLoop()
    {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            handshake(in);
            while (!closed) {
                int len = in.readInt();
                int magic = in.readInt();
                if (magic != FRAME_MAGIC)
                    throw new IOException("bad frame magic");
                if (len <= 8)
                    continue;               // keep-alive
                byte[] frame = new byte[len];
                putInt(frame, 0, len);
                putInt(frame, 4, magic);
                in.readFully(frame, 8, len - 8);
                server.broker.handle(this, frame);
            }
        } catch (EOFException e) {
            // the client went away
        } catch (Exception e) {
            if (!closed)
                System.err.println("stand-in server: link dropped: " + e);
        } finally {
            close();
        }
    }

    private void handshake(DataInputStream in) throws IOException
    {
        DataOutputStream o = new DataOutputStream(socket.getOutputStream());
        o.writeInt(GREETING_MAGIC);
        o.writeInt(PROTOCOL_VERSION);
        o.writeInt(90);
        o.flush();
        // the client's greeting (magic, 0, 0) may be skipped by a client: then the first int
        // already belongs to its reply (reconnect flag, client version, parameter)
        if (in.readInt() == GREETING_MAGIC) {
            in.readInt();
            in.readInt();
            in.readInt();
        }
        in.readInt();
        in.readInt();
    }

    private void writeLoop()
    {
        try {
            OutputStream o = socket.getOutputStream();
            while (true) {
                byte[] f = out.take();
                if (f == END)
                    break;
                o.write(f);
                if (out.isEmpty())
                    o.flush();
            }
        } catch (Exception e) {
            close();
        }
    }

    static void putInt(byte[] b, int pos, int v)
    {
        b[pos] = (byte) (v >>> 24);
        b[pos + 1] = (byte) (v >>> 16);
        b[pos + 2] = (byte) (v >>> 8);
        b[pos + 3] = (byte) v;
    }

    static int getInt(byte[] b, int pos)
    {
        return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
    }
}
