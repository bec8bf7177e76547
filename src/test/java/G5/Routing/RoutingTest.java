/*
 * Tests the routing of Android node 2 directly, without sockets or threads. Shared is set up once
 * with empty queues, address 2 and the ANDROID type, and Routing and PacketsAwaitingFragments are
 * then used as singletons. So routing state left by one test is still there for the next.
 */
package G5.Routing;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;
import G5.BusinessLogic.PacketType;
import G5.SharedSingletons.PacketsAwaitingFragments;
import G5.SharedSingletons.Shared;
import G5.Util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Routing of an Android node, address 2, without its sockets.
 */
public class RoutingTest {

    @BeforeClass
    public static void share() {
        // The first four arguments are null and only the queues, the own address and the node type
        // are given, which is enough for routing and fragment collection.
        Shared.getInstance(null, null, null, null, new ConcurrentLinkedQueue<Packet>(), new ConcurrentLinkedQueue<Packet>(),
                new ConcurrentLinkedQueue<PacketFragments>(), new ConcurrentLinkedQueue<Packet>(), new ConcurrentLinkedQueue<Packet>(),
                new Address(2), NodeType.ANDROID);
    }

    @Test
    public void lineKeepsItsBroadcastFallbackWhenEveryEntryExpired() {
        RoutingTableLine line = new RoutingTableLine(new Address(7), new Address(3), 2, Util.getCurrentTimestamp());
        // The timestamp of the entry through node 3 is set one second past the TC validation
        // limit, so that entry counts as expired.
        line.updateTimestamp(new Address(3), Util.getCurrentTimestamp() - AndroidRoutingTable.TC_TIMESTAMP_VALIDATION - 1);

        // With all its entries expired, the line gives the broadcast address rather than an empty
        // next hop.
        assertEquals(Address.BROADCAST_ADDRESS, line.getNextHopAddress());
    }

    @Test
    public void messageOfANeighbourIsCollectedAfterItsTCWithTheSamePacketID() {
        // The TC comes from node 3, and its payload lists node 6.
        Packet tc = new Packet(PacketType.ROUTING, new Address(3), Address.BROADCAST_ADDRESS, new byte[] {2, 6, 1, 1});
        Routing.getInstance().processPacket(tc);
        assertEquals(new Address(3), Routing.getInstance().getRoutingTable().getNextHopAddress(new Address(6)));

        // once the packet IDs of node 3 wrap round, a message of it can take the TC's ID
        Packet message = new Packet(PacketType.DATA_NORMAL, new Address(3), new Address(2), "message".getBytes());
        // The message is forced onto the TC's packet ID; the CRC is then recomputed because the
        // header changed.
        message.getHeader().setPacketID(tc.getHeader().getPacketID());
        message.calculateCRC();
        // processPacket returns what it collected from the data packet, and that result is stored
        // as a fragment.
        PacketsAwaitingFragments.getInstance().addFragment(Routing.getInstance().processPacket(message));
        // The 7-byte "message" fits in one fragment, so after one fragment the message under the
        // TC's ID and origin 3 must be complete, with the earlier TC not counted as a fragment.
        assertTrue(PacketsAwaitingFragments.getInstance().isComplete(tc.getHeader().getPacketID(), new Address(3)));
    }
}
