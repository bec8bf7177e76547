/*
 * Drives the backend at address 1 through TestHost. Here the spec of a received packet (request 0)
 * and of a sent packet (request 17) is a socket number. The backend learns which node sits on
 * which socket from the packets arriving there, then sends that node's ACKs and messages back on
 * that socket. A socket is dropped when request 68 reports it lost or when sending on it is
 * answered -18; a message for a node whose socket is gone goes out on every socket still open.
 */
package G5.Protocol;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The backend, address 1, driven through its application's sockets.
 */
public class BackendNodeTest {

    private static TestHost host;

    @BeforeClass
    public static void start() throws Exception {
        // The backend node, at address 1, is shared by all tests, so socket mappings made in one
        // test remain for the others.
        host = new TestHost(true, 1);
    }

    // Any packet from a node maps the socket it came on to that node
    private static void nodeOnSocket(int node, int socket) throws Exception {
        // Any packet from the node would do; a HELLO is just the smallest.
        Packet hello = new Packet(PacketType.ROUTING, new Address(node), Address.BROADCAST_ADDRESS, new byte[] {1});
        assertEquals(0, host.request(0, socket, false, hello.getFullPacket()));
    }

    @Test
    public void messageFromNodeIsHandedOverAndAckedOnItsSocket() throws Exception {
        // This 25-byte message splits into three fragments, and each one arrives on socket 5 from
        // node 2.
        Packet[] fragments = Packet.fragmentPayload(PacketType.DATA_NORMAL, new Address(2), Address.BACKEND_ADDRESS, "a message for the backend".getBytes());
        for (Packet fragment : fragments)
            assertEquals(0, host.request(0, 5, false, fragment.getFullPacket()));

        assertTrue(host.handedOver("a message for the backend", 5000));
        // ACKs are matched by the packet ID carried in the second payload byte, masked because the
        // byte is signed; one ACK per fragment is expected on socket 5.
        List<Packet> acks = host.sent(5, p -> p.getHeader().getPacketType() == PacketType.ROUTING
                && (p.getPayload()[1] & 0xFF) == fragments[0].getHeader().getPacketID(), fragments.length, 5000);
        assertEquals(fragments.length, acks.size());
        for (Packet ack : acks)
            assertEquals(new Address(2), ack.getHeader().getDestinationAddress());
    }

    @Test
    public void messageForNodeGoesOutOnItsSocket() throws Exception {
        // Node 3 becomes known on socket 6, so its message must go out on socket 6.
        nodeOnSocket(3, 6);
        assertEquals(0, host.request(85, 3, false, "for node three".getBytes()));

        for (Packet fragment : host.sentMessage(6, "for node three"))
            assertEquals(new Address(3), fragment.getHeader().getDestinationAddress());
    }

    @Test
    public void lostSocketIsDroppedAndMessageGoesToEveryOpenSocket() throws Exception {
        nodeOnSocket(4, 7);
        nodeOnSocket(8, 9);
        nodeOnSocket(10, 11);
        // Request 68 reports socket 7 as lost; node 4 then has no socket, so its message goes to
        // sockets 9 and 11.
        assertEquals(0, host.request(68, 7, false, null));
        assertEquals(0, host.request(85, 4, false, "lost seven".getBytes()));
        host.sentMessage(9, "lost seven");
        host.sentMessage(11, "lost seven");

        host.lostSockets.add((byte) 11); // the host answers -18 for socket 11
        // Sending on socket 11 is now answered -18, which drops that socket as well, so a message
        // for node 10 ends up on socket 9.
        assertEquals(0, host.request(85, 10, false, "lost eleven".getBytes()));
        host.sentMessage(9, "lost eleven");
        // A single scan checks that socket 7 got neither message once it was reported lost.
        assertEquals(0, host.sent(7, p -> new String(p.getPayload()).startsWith("lost"), 1, 0).size());
    }
}
