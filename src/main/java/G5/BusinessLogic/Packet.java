/*
 * Models a network packet as a PacketHeader plus a payload of at most eleven bytes, and converts
 * between that and the wire form: eight header bytes followed by the payload. Packets built from
 * fields get their checksum from CRC after header and payload are in place, while packets parsed
 * from bytes keep the received checksum so validatePacket can test it. fragmentPayload splits a
 * larger payload into packets that share one packet ID, and assemblePayload joins such fragments
 * back in fragment-ID order.
 */
package G5.BusinessLogic;

import G5.Util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Packet {

    private PacketHeader header;
    private byte[] payload;

    /**
     * Callers pass payload.length as payloadLength, so a payload over eleven bytes is rejected by
     * PacketHeader.setPayloadLength before any checksum is computed.
     */
    private Packet(int version, int TTL, int packetID, PacketType packetType, int payloadLength, int fragmentID, int fragmentTotal, Address originAddress, Address destinationAddress, Address nextHopAddress, byte[] payload) throws IllegalArgumentException {
        header = new PacketHeader(version, TTL, packetID, packetType, payloadLength, fragmentID, fragmentTotal, originAddress, destinationAddress, nextHopAddress);
        this.payload = payload;
        calculateCRC();
    }

    /**
     * Draws a fresh ID from the shared counter on every call, so separately built packets get
     * different IDs until the counter wraps.
     */
    public Packet(PacketType packetType, int fragmentID, int fragmentTotal, Address originAddress, Address destinationAddress, Address nextHopAddress, byte[] payload) throws IllegalArgumentException {
        this(PacketHeader.VERSION, PacketHeader.TTL_INITIAL_VALUE, PacketHeader.getPacketIDCounter(), packetType, payload.length, fragmentID, fragmentTotal, originAddress, destinationAddress, nextHopAddress, payload);
    }

    public Packet(PacketType packetType, Address originAddress, Address destinationAddress, byte[] payload) throws IllegalArgumentException {
        this(packetType, 1, 1, originAddress, destinationAddress, Address.NULL_ADDRESS, payload);
    }

    /**
     * Takes the packet ID from the caller so that fragmentPayload can give every fragment the same
     * ID.
     */
    private Packet(int packetID, PacketType packetType, int fragmentID, int fragmentTotal, Address originAddress, Address destinationAddress, byte[] payload) throws IllegalArgumentException {
        this(PacketHeader.VERSION, PacketHeader.TTL_INITIAL_VALUE, packetID, packetType, payload.length, fragmentID, fragmentTotal, originAddress, destinationAddress, Address.NULL_ADDRESS, payload);
    }

    public Packet(byte[] packet) throws IllegalArgumentException {
        // The header comes from the first eight bytes; setPayload then takes the next
        // payloadLength bytes, and any bytes after those are ignored.
        setHeader(getHeaderFromPacket(packet));
        setPayload(getPayloadFromPacket(packet));
        header.setCRC(packet[7]); // the CRC received, not the one setPayload computed, so validatePacket checks it
    }

    /**
     * Copies by serializing to bytes and parsing them back, so the copy holds its own header,
     * Address and payload objects and keeps the original's checksum byte.
     */
    public Packet(Packet packet) {
        this(packet.getFullPacket());
    }

    /**
     * Accepts only a nonzero TTL, a fragment ID from 1 to fragmentTotal, and a checksum that
     * verifies; PacketHeader's setters alone also allow TTL 0 and fragment ID 0.
     */
    public boolean validatePacket() {
        if (header.getTTL() < 1 || header.getFragmentID() < 1 || header.getFragmentID() > header.getFragmentTotal() || !CRC.validateCRC(this))
            return false;
        return true;
    }

    // If its payload doesnt have exact module 11 bytes, the last fragmented
    // packet will have a smaller payload.
    public static Packet[] fragmentPayload(PacketType packetType, Address originAddress, Address destinationAddress, byte[] payload) throws IllegalArgumentException {
        // Taken once, before the loop, so all fragments carry this ID.
        int packetID = PacketHeader.getPacketIDCounter();
        List<Packet> packets = new ArrayList<Packet>();

        // Example: a 25-byte payload gives ceil(25 / 11) = 3 fragments covering bytes [0,11),
        // [11,22) and [22,25), numbered 1 to 3. An empty payload yields an empty array, and a
        // payload needing more fragments than FRAGMENT_TOTAL_MAX_VALUE throws from the header
        // setters.
        int nFragTotal = (int) Math.ceil(payload.length / (double) PacketHeader.PAYLOAD_LENGTH_MAX_VALUE);
        for (int nFrag = 0; nFrag < nFragTotal; ++nFrag) {
            int from = nFrag * PacketHeader.PAYLOAD_LENGTH_MAX_VALUE;
            int to = Math.min(payload.length, (nFrag + 1) * PacketHeader.PAYLOAD_LENGTH_MAX_VALUE);
            byte[] payloadFrag = Arrays.copyOfRange(payload, from, to);
            packets.add(new Packet(packetID, packetType, nFrag + 1, nFragTotal, originAddress, destinationAddress, payloadFrag));
        }

        return packets.toArray(new Packet[packets.size()]);
    }

    /**
     * Sorts the caller's array in place by fragment ID. The comparator throws if it compares two
     * packets with different IDs, which never happens for a one-element array. An empty array
     * throws at packets[0].
     */
    public static byte[] assemblePayload(Packet[] packets) throws IllegalArgumentException {
        // Sort packets in ascending order
        Arrays.sort(packets, new Comparator<Packet>() {
            @Override
            public int compare(Packet p1, Packet p2) throws IllegalArgumentException {
                PacketHeader h1 = p1.getHeader();
                PacketHeader h2 = p2.getHeader();
                if (h1.getPacketID() != h2.getPacketID())
                    throw new IllegalArgumentException("Trying to assemble unrelated packets.");
                return h1.getFragmentID() - h2.getFragmentID();
            }
        });

        // Assemble payload
        byte[] fullPayload = packets[0].getPayload();

        for (int i = 1; i < packets.length; ++i)
            fullPayload = Util.byteArrayCat(fullPayload, packets[i].getPayload());

        return fullPayload;
    }

    public PacketHeader getHeader() {
        return header;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] getFullPacket() {
        // The length is eight header bytes plus payloadLength, e.g. 8 + 3 = 11 for a three-byte
        // payload. The payload array must hold at least that many bytes or arraycopy throws.
        int total_len = PacketHeader.PACKET_HEADER_LENGTH_BYTES + header.getPayloadLength();
        byte[] packet = new byte[total_len];
        System.arraycopy(header.getHeaderByte(), 0, packet, 0, PacketHeader.PACKET_HEADER_LENGTH_BYTES);
        System.arraycopy(payload, 0, packet, PacketHeader.PACKET_HEADER_LENGTH_BYTES, header.getPayloadLength());
        return packet;
    }

    private void setHeader(byte[] h) throws IllegalArgumentException {
        header = new PacketHeader(h);
    }

    private void setHeader(PacketHeader h) {
        header = h;
    }

    /**
     * The header length is updated before the checksum is recomputed because the checksum reads
     * getFullPacket, which copies header.getPayloadLength() bytes.
     */
    public void setPayload(byte[] payload) throws IllegalArgumentException {
        if (payload.length > PacketHeader.PAYLOAD_LENGTH_MAX_VALUE)
            throw new IllegalArgumentException("Payload has invalid length");
        this.payload = payload;
        header.setPayloadLength(payload.length);
        calculateCRC();
    }

    public void calculateCRC() {
        header = CRC.calculateCRC(this);
    }

    /**
     * Compare this Object to another object to see if they are the same
     *
     * @param obj the Object containing the Packet to compare to
     * @return a boolean value
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) // null object is not a Packet object
            return false;
        if (obj == this) // same object
            return true;
        if (!(obj instanceof Packet)) // not a Packet object
            return false;

        // two different objects should be checked how its attributes values
        Packet compareTo = (Packet) obj;
        // Header equality ignores the checksum byte, so packets that differ only in checksum are
        // equal.
        if (header.equals(compareTo.header) && Arrays.equals(payload, compareTo.payload))
            return true;
        return false;
    }

    private static byte[] getHeaderFromPacket(byte[] packet) {
        return Arrays.copyOfRange(packet, 0, PacketHeader.PACKET_HEADER_LENGTH_BYTES);
    }

    /**
     * Parses the header again to learn how many payload bytes follow; Arrays.copyOfRange zero-pads
     * when the array ends before that count.
     */
    private static byte[] getPayloadFromPacket(byte[] packet) {
        PacketHeader header = new PacketHeader(getHeaderFromPacket(packet));
        return Arrays.copyOfRange(packet, PacketHeader.PACKET_HEADER_LENGTH_BYTES, PacketHeader.PACKET_HEADER_LENGTH_BYTES + header.getPayloadLength());
    }
}
