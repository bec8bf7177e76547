/*
 * Drives an Android node at address 2 through TestHost, which plays the application on the far
 * side of the protocol's sockets. Requests go in with host.request: id 85 sends a message to the
 * address in spec, id 0 hands in a packet as received, and id 51 reports GSM with spec 0 (gained)
 * or 17 (lost). What the node sends is read back from the recorded request-17s, filtered by spec
 * for GSM or radio. One host serves every test, so routing state and the packet ID counter carry
 * over between tests. The recorded requests are never cleared, so each test selects its own
 * packets by content.
 */
package G5.Protocol;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketHeader;
import G5.BusinessLogic.PacketType;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An Android node, address 2, driven through its application's sockets.
 */
public class AndroidNodeTest {

    /**
     * These are the spec values of the protocol's send requests (id 17) that the tests read as the
     * GSM and the radio channel.
     */
    private static final int GSM = 0;
    private static final int RADIO = 0x11;
    private static TestHost host;

    @BeforeClass
    public static void start() throws Exception {
        // A single protocol instance is started for the whole class and is never stopped.
        host = new TestHost(false, 2);
    }

    /**
     * The next hop is set after construction, so the CRC is recomputed; otherwise the changed
     * header would fail validation.
     */
    private static Packet routingPacket(int origin, int destination, byte... payload) {
        Packet packet = new Packet(PacketType.ROUTING, new Address(origin), new Address(destination), payload);
        packet.getHeader().setNextHopAddress(Address.BROADCAST_ADDRESS);
        packet.calculateCRC();
        return packet;
    }

    private static void receive(Packet... packets) throws Exception {
        for (Packet packet : packets)
            assertEquals(0, host.request(0, 7, false, packet.getFullPacket()));
    }

    private static void awaitRoute(int destination, int nextHop) throws InterruptedException {
        // The routing table is updated on the protocol's own thread, so this polls up to 100
        // times, 50 ms apart, for about 5 seconds in total.
        for (int i = 0; i < 100 && !host.protocol.getRouting().getRoutingTable().getNextHopAddress(new Address(destination)).equals(new Address(nextHop)); i++)
            Thread.sleep(50);
        assertEquals(new Address(nextHop), host.protocol.getRouting().getRoutingTable().getNextHopAddress(new Address(destination)));
    }

    @Test
    public void messageIsSentOverRadioBesideHello() throws Exception {
        // Spec 1 is the destination address, so the fragments are addressed to the backend; with
        // priority false they are of type DATA_NORMAL.
        assertEquals(0, host.request(85, 1, false, "a message sent over the radio".getBytes()));

        for (Packet fragment : host.sentMessage(RADIO, "a message sent over the radio")) {
            assertEquals(Address.BACKEND_ADDRESS, fragment.getHeader().getDestinationAddress());
            assertEquals(PacketType.DATA_NORMAL, fragment.getHeader().getPacketType());
        }
        // A routing packet whose first payload byte is 1 is a HELLO, which the node sends on the
        // radio on its own; this waits up to one second for it.
        assertFalse(host.sent(RADIO, p -> p.getHeader().getPacketType() == PacketType.ROUTING && p.getPayload()[0] == 1, 1, 1000).isEmpty());
    }

    @Test
    public void messageGoesOverGsmOnceGained() throws Exception {
        // GSM is reported as gained here and as lost again below, so later tests on this shared
        // node go back to the radio.
        assertEquals(0, host.request(51, 0, false, null));
        // With priority true the fragments are of type DATA_PRIORITY and, once GSM is available,
        // go out on GSM.
        assertEquals(0, host.request(85, 1, true, "over GSM".getBytes()));

        Packet fragment = host.sentMessage(GSM, "over GSM")[0];
        assertEquals(PacketType.DATA_PRIORITY, fragment.getHeader().getPacketType());
        // the backend takes only packets whose next hop is itself, broadcast or null
        assertEquals(Address.BACKEND_ADDRESS, fragment.getHeader().getNextHopAddress());
        assertEquals(0, host.request(51, 17, false, null));
    }

    @Test
    public void messageForThisNodeIsHandedOverAndAckedToItsOrigin() throws Exception {
        // A HELLO broadcast by node 4 makes node 4 a direct neighbour, so its route is itself.
        receive(routingPacket(4, 0xFF, (byte) 1)); // a HELLO of neighbour 4
        awaitRoute(4, 4);
        // These 22 bytes split into two fragments of 11, so two ACKs are expected, one for each
        // fragment.
        Packet[] fragments = Packet.fragmentPayload(PacketType.DATA_NORMAL, new Address(4), new Address(2), "a message for node two".getBytes());
        receive(fragments);

        assertTrue(host.handedOver("a message for node two", 5000));
        // An ACK is a routing packet back to the origin whose payload starts with 3 and then holds
        // the packet ID.
        List<Packet> acks = host.sent(RADIO, p -> p.getHeader().getPacketType() == PacketType.ROUTING
                && p.getHeader().getDestinationAddress().equals(new Address(4)), 2, 5000);
        assertEquals(2, acks.size());
        for (Packet ack : acks) {
            assertEquals(new Address(4), ack.getHeader().getNextHopAddress());
            assertEquals(3, ack.getPayload()[0]);
            // The payload byte is signed in Java, so it is masked to compare it with packet IDs
            // above 127.
            assertEquals(fragments[0].getHeader().getPacketID(), ack.getPayload()[1] & 0xFF);
        }
    }

    @Test
    public void packetForAnotherNodeIsForwardedToTheNextHop() throws Exception {
        receive(routingPacket(3, 0xFF, (byte) 1), routingPacket(3, 0xFF, (byte) 2, (byte) 6, (byte) 1, (byte) 1)); // HELLO and TC of 3: 6 is its neighbour
        // Node 6 is reached only through node 3, learned from node 3's TC.
        awaitRoute(6, 3);
        Packet packet = new Packet(PacketType.DATA_NORMAL, new Address(5), new Address(6), "for six".getBytes());
        // The next hop names this node as the one that must forward the packet, so the CRC is
        // recomputed after the header change.
        packet.getHeader().setNextHopAddress(new Address(2));
        packet.calculateCRC();
        receive(packet, routingPacket(5, 6, (byte) 3, (byte) 9, (byte) 1)); // and an ACK on its way back to 6

        // Both the data packet and the ACK originate at node 5, so two forwarded packets are
        // expected, each sent to next hop 3 with its TTL lowered by one.
        List<Packet> forwarded = host.sent(RADIO, p -> p.getHeader().getOriginAddress().equals(new Address(5)), 2, 5000);
        assertEquals(2, forwarded.size());
        for (Packet p : forwarded) {
            assertEquals(new Address(3), p.getHeader().getNextHopAddress());
            assertEquals(PacketHeader.TTL_INITIAL_VALUE - 1, p.getHeader().getTTL());
        }
        // The two packets can go out in either order, so the data packet is taken as whichever one
        // is not a routing packet.
        Packet data = forwarded.get(forwarded.get(0).getHeader().getPacketType() == PacketType.ROUTING ? 1 : 0);
        assertArrayEquals("for six".getBytes(), data.getPayload());
    }

    @Test
    public void ackStopsResendingWhileAPacketWithoutAckIsSentAgain() throws Exception {
        // packet IDs from 128 on, which an ACK carries as a negative byte
        while (PacketHeader.getPacketIDCounter() != 129) {
        }
        assertEquals(0, host.request(85, 1, false, "acked".getBytes()));
        Packet acknowledged = host.sentMessage(RADIO, "acked")[0];
        // An ACK from the backend for the first message; the node must still match it after
        // reading the ID back from a signed byte.
        receive(new Packet(PacketType.ROUTING, Address.BACKEND_ADDRESS, new Address(2),
                new byte[] {3, (byte) acknowledged.getHeader().getPacketID(), 1}));
        assertEquals(0, host.request(85, 1, false, "not acked".getBytes()));
        host.sentMessage(RADIO, "not acked");

        // The unacknowledged fragment must be sent again, so at least two copies are awaited
        // within 9 seconds.
        assertEquals(2, host.sent(RADIO, p -> new String(p.getPayload()).equals("not acked"), 2, 9000).size());
        Thread.sleep(1000);
        // With timeout 0 this is a single scan; after the extra second the acknowledged fragment
        // must still have been sent only once.
        assertEquals(1, host.sent(RADIO, p -> new String(p.getPayload()).equals("acked"), 1, 0).size());
    }

    @Test
    public void faultyRequestsAreAnsweredWithAnError() throws Exception {
        // These requests get -35: GSM spec 5 (only 0 and 17 are used), unknown request id 99, a
        // 166-byte message that would need 16 fragments, and an all-zero packet read as protocol
        // version 0.
        assertEquals(-35, host.request(51, 5, false, null));
        assertEquals(-35, host.request(99, 0, false, null));
        assertEquals(-35, host.request(85, 1, false, new byte[15 * 11 + 1]));
        assertEquals(-35, host.request(0, 7, false, new byte[8])); // a packet of protocol version 0
    }
}
