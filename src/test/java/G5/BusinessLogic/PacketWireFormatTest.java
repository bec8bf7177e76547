/*
 * Checks the packet wire format from both ends. fragmentPayload splits a payload into fragments
 * whose headers survive a round trip through getFullPacket and the byte-array constructor, and
 * assemblePayload joins the parsed fragments back into the payload whatever their order. A second
 * test checks three rules: a payload needing too many fragments is refused, a changed header byte
 * fails validatePacket, and fragments of two different packets refuse to assemble.
 */
package G5.BusinessLogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PacketWireFormatTest {

    private static final byte[] PAYLOAD = "a payload of thirty bytes long".getBytes();

    @Test
    public void fragmentsKeepTheirHeaderOnTheWireAndAssembleInAnyOrder() {
        Packet[] fragments = Packet.fragmentPayload(PacketType.DATA_PRIORITY, new Address(2), new Address(200), PAYLOAD);
        // The 30-byte payload splits into fragments of 11, 11 and 8 bytes, so each fragment holds
        // at most 11 payload bytes.
        assertEquals(3, fragments.length);

        Packet[] parsed = new Packet[fragments.length];
        for (int i = 0; i < fragments.length; i++) {
            byte[] bytes = fragments[i].getFullPacket();
            // A fragment on the wire is the fixed header plus its share of the payload; the first
            // two fragments carry 11 bytes and the last carries the remaining 8.
            assertEquals(PacketHeader.PACKET_HEADER_LENGTH_BYTES + (i < 2 ? 11 : 8), bytes.length);
            parsed[i] = new Packet(bytes);
            PacketHeader header = parsed[i].getHeader();
            assertEquals(fragments[i].getHeader(), header);
            assertEquals(fragments[i].getHeader().getCRC(), header.getCRC());
            assertEquals(PacketHeader.TTL_INITIAL_VALUE, header.getTTL());
            assertEquals(PacketType.DATA_PRIORITY, header.getPacketType());
            // Fragment IDs count from 1 up to the fragment total, not from 0.
            assertEquals(i + 1, header.getFragmentID());
            assertEquals(3, header.getFragmentTotal());
            assertEquals(200, header.getDestinationAddress().getAddress_Int());
            assertTrue(parsed[i].validatePacket());
        }

        // The fragments are passed as third, first and second, so assembly must order them by
        // fragment ID and not by array position.
        assertArrayEquals(PAYLOAD, Packet.assemblePayload(new Packet[] {parsed[2], parsed[0], parsed[1]}));
    }

    @Test
    public void wireFormatRulesAreEnforced() {
        try {
            // 15 * 11 + 1 = 166 bytes would need 16 fragments of 11 bytes, one more than the 15
            // this test expects to be allowed.
            Packet.fragmentPayload(PacketType.DATA_NORMAL, new Address(2), Address.BACKEND_ADDRESS, new byte[15 * 11 + 1]);
            fail("a payload of 16 fragments was split");
        } catch (IllegalArgumentException e) {
        }

        Packet first = Packet.fragmentPayload(PacketType.DATA_NORMAL, new Address(2), Address.BACKEND_ADDRESS, PAYLOAD)[0];
        // a header byte changed after the CRC was computed, as on a faulty link
        byte[] bytes = first.getFullPacket();
        // The CRC in the bytes still matches the unchanged header, so validation of the parsed
        // packet has to fail.
        bytes[0]--;
        assertFalse(new Packet(bytes).validatePacket());

        // This is a second fragmentPayload call, so its fragments belong to another packet than
        // first's.
        Packet second = Packet.fragmentPayload(PacketType.DATA_NORMAL, new Address(2), Address.BACKEND_ADDRESS, PAYLOAD)[1];
        try {
            Packet.assemblePayload(new Packet[] {first, second});
            fail("fragments of two packets were assembled");
        } catch (IllegalArgumentException e) {
        }
    }
}
