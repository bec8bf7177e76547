/*
 * Computes a one-byte checksum, the bitwise complement of the byte sum of the serialized packet,
 * and checks it by summing again with the checksum included.
 */
package G5.BusinessLogic;

public class CRC {
    public static PacketHeader calculateCRC(Packet packet) {
        byte nCRC;
        // Zeroing the checksum field first keeps any old checksum out of the sum.
        packet.getHeader().setCRC(PacketHeader.CRC_INITIAL_VALUE);
        nCRC = calculateCRC_Auxiliary(packet.getFullPacket());
        packet.getHeader().setCRC(nCRC);
        return packet.getHeader();
    }

    private static byte calculateCRC_Auxiliary(byte[] packet) {
        byte result = packet[0];
        for (int i = 1; i < packet.length; ++i)
            result += packet[i];

        return (byte) ~result;
    }

    public static boolean validateCRC(Packet packet) {
        // A sum S plus its complement ~S is 0xFF, whose complement is 0; e.g. S = 0x10 gives a
        // checksum of 0xEF, and 0x10 + 0xEF = 0xFF, so a packet that is unchanged yields 0.
        if (calculateCRC_Auxiliary(packet.getFullPacket()) == (byte) 0)
            return true;
        return false;
    }
}
