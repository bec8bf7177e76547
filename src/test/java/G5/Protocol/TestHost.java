/*
 * Plays the application side of the two object-stream sockets the protocol connects to. The
 * constructor listens on a free loopback port and accepts two connections: first the socket on
 * which the protocol sends its requests, then the socket on which it takes the application's
 * requests. A daemon thread then reads each protocol request, records it and answers it. Tests
 * send requests with request() and read back what the protocol did by polling the recorded
 * requests: sent() for request-17 packets, sentMessage() for a whole fragmented message and
 * handedOver() for request 34. Streams must be set up before protocol.execute() and before any
 * call to request().
 */
package G5.Protocol;

import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketType;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import selnenex.rqst;
import selnenex.rspns;

/**
 * The node's application side of the two sockets that Protocol_G5 opens: it records the
 * protocol's requests, answers them 0 (-18 for a socket in lostSockets), and sends requests to it.
 */
class TestHost {

    final Protocol_G5 protocol;
    /**
     * The answering thread appends to this list while test threads iterate over it, so the list is
     * copy-on-write; no entry is ever removed.
     */
    final List<rqst> requests = new CopyOnWriteArrayList<>();
    /**
     * Tests add sockets here that the answering thread reads, so the set is concurrent.
     */
    final Set<Byte> lostSockets = ConcurrentHashMap.newKeySet();
    private ObjectOutputStream appOut;
    private ObjectInputStream appIn;

    TestHost(boolean backend, int address) throws Exception {
        // Port 0 picks a free port; a backlog of 2 covers the protocol's two connections.
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        // Accepting runs on its own thread so the server is already waiting when the Protocol_G5
        // constructor connects to the port.
        FutureTask<Void> accepting = new FutureTask<>(() -> {
            Socket proSocket = server.accept();
            Socket appSocket = server.accept();
            // Each side creates and flushes its ObjectOutputStream before creating an
            // ObjectInputStream, because that constructor blocks until it reads the stream header
            // from the other side; the reverse order on both ends would hang.
            ObjectOutputStream proOut = new ObjectOutputStream(proSocket.getOutputStream());
            proOut.flush();
            appOut = new ObjectOutputStream(appSocket.getOutputStream());
            appOut.flush();
            ObjectInputStream proIn = new ObjectInputStream(proSocket.getInputStream());
            appIn = new ObjectInputStream(appSocket.getInputStream());
            Thread answering = new Thread(() -> {
                try {
                    while (true) {
                        rqst request = new rqst(proIn.readObject());
                        requests.add(request);
                        // The answer is -18 only for a send request (id 17) whose spec is in
                        // lostSockets; every other request gets 0.
                        proOut.writeObject(new rspns(request.id == 17 && lostSockets.contains(request.spec) ? -18 : 0));
                        proOut.flush();
                    }
                } catch (Exception e) {
                }
            });
            // A daemon thread does not keep the JVM running after the tests finish.
            answering.setDaemon(true);
            answering.start();
            return null;
        });
        new Thread(accepting).start();
        protocol = new Protocol_G5(backend, server.getLocalPort(), (byte) address);
        // get() waits until the streams exist and rethrows any failure to connect; appOut and
        // appIn are set in that task, so execute and request() must come after this call.
        accepting.get();
        protocol.execute();
    }

    /**
     * Synchronized so only one request is in flight on the application socket at a time, because
     * each answer is simply the next object read back.
     */
    synchronized int request(int id, int spec, boolean priority, byte[] packet) throws Exception {
        appOut.writeObject(new rqst((byte) id, (byte) spec, priority, packet));
        appOut.flush();
        return new rspns(appIn.readObject()).id;
    }

    /** The packets sent (request 17) with this spec that match, once there are count of them or after the time given. */
    List<Packet> sent(int spec, Predicate<Packet> match, int count, long timeoutMillis) throws InterruptedException {
        // Each pass rescans every recorded request, so packets sent before the call count too. At
        // least one pass runs even with timeout 0. After the deadline the result may hold fewer
        // than count packets, and it can hold more.
        for (long end = System.currentTimeMillis() + timeoutMillis; ; Thread.sleep(50)) {
            List<Packet> found = new ArrayList<>();
            for (rqst r : requests) {
                if (r.id != 17 || r.spec != (byte) spec)
                    continue;
                Packet packet = new Packet(r.packet);
                if (match.test(packet))
                    found.add(packet);
            }
            if (found.size() >= count || System.currentTimeMillis() >= end)
                return found;
        }
    }

    /** The data fragments, one of each, of a message with this text sent with this spec, or fails. */
    Packet[] sentMessage(int spec, String text) throws InterruptedException {
        // Retries for up to 10 seconds, then fails with an AssertionError.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Map<String, Map<Integer, Packet>> messages = new HashMap<>();
            // Count 0 and timeout 0 make this a single immediate scan of every non-routing packet
            // sent with this spec.
            for (Packet p : sent(spec, p -> p.getHeader().getPacketType() != PacketType.ROUTING, 0, 0)) {
                // Fragments are grouped by origin and packet ID, and keyed by fragment ID inside
                // each group, so a resent fragment replaces its copy instead of being counted
                // twice.
                String key = p.getHeader().getOriginAddress().getAddress_Int() + "/" + p.getHeader().getPacketID();
                messages.computeIfAbsent(key, k -> new HashMap<>()).put(p.getHeader().getFragmentID(), p);
            }
            for (Map<Integer, Packet> fragments : messages.values()) {
                Packet[] message = fragments.values().toArray(new Packet[0]);
                // A group is complete when it holds as many distinct fragment IDs as the fragment
                // total; for example, the 5-byte "acked" fits in one fragment, so a total of 1 is
                // enough.
                if (message.length == message[0].getHeader().getFragmentTotal() && Arrays.equals(Packet.assemblePayload(message), text.getBytes()))
                    return message;
            }
        }
        throw new AssertionError("not sent with spec " + spec + ": " + text);
    }

    /** Whether a message with this text is handed over (request 34) within the time given. */
    boolean handedOver(String text, long timeoutMillis) throws InterruptedException {
        // Returns false once the deadline passes; with timeout 0 not even one scan runs.
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (rqst r : requests) {
                if (r.id == 34 && new String(r.packet).equals(text))
                    return true;
            }
        }
        return false;
    }
}
