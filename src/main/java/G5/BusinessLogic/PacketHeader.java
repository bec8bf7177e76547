/*
 * Holds the fields of a packet header, checks each against its range as it is set, and converts
 * between those fields and the eight-byte wire form. The field constructor and the byte-array
 * constructor run the same setters. getHeaderByte packs the fields using the same bit arguments
 * the byte-array constructor unpacks with. The checksum is only stored here and is computed by
 * Packet. A synchronized static counter hands out packet IDs to new packets.
 */
package G5.BusinessLogic;

import G5.Util.Util;

public class PacketHeader {

    // Constants
    public static final int PACKET_HEADER_LENGTH_BYTES = 8;
    /**
     * This is the only version setVersion accepts, so any header whose version field differs fails
     * to construct.
     */
    public static final int VERSION = 1;
    public static final int VERSION_MAX_VALUE = Util.getMaxSizeFromBitLength(1);
    public static final int TTL_MAX_VALUE = Util.getMaxSizeFromBitLength(7);
    /**
     * New packets start at the highest TTL that setTTL allows.
     */
    public static final int TTL_INITIAL_VALUE = TTL_MAX_VALUE;
    public static final int PACKET_ID_MAX_VALUE = Util.getMaxSizeFromBitLength(8);
    public static final int FRAGMENT_ID_MAX_VALUE = Util.getMaxSizeFromBitLength(4);
    public static final int FRAGMENT_TOTAL_MAX_VALUE = Util.getMaxSizeFromBitLength(4);
    /**
     * Eleven bytes per packet; larger payloads must go through Packet.fragmentPayload.
     */
    public static final int PAYLOAD_LENGTH_MAX_VALUE = 11;
    public static final byte CRC_INITIAL_VALUE = 0;

    // Attributes
    private static int packetIDCounter = 0;
    private int version;
    private int ttl;
    private int packetID;
    private PacketType packetType;
    private int payloadLength;
    private int fragmentID;
    private int fragmentTotal;
    private byte crc; // Cyclic redundancy check
    /**
     * Each header owns its Address objects, which start as copies of the null address. The setters
     * copy the byte value into them, so the shared NULL_ADDRESS constant and the caller's Address
     * objects are not changed by later sets.
     */
    private Address originAddress = new Address(Address.NULL_ADDRESS.getAddress());
    private Address destinationAddress = new Address(Address.NULL_ADDRESS.getAddress());
    private Address nextHopAddress = new Address(Address.NULL_ADDRESS.getAddress());

    public PacketHeader(int version, int ttl, int packetID, PacketType packetType, int payloadLength, int fragmentID, int fragmentTotal, Address originAddress, Address destinationAddress, Address nextHopAddress) throws IllegalArgumentException {
        setVersion(version);
        setTTL(ttl);
        setPacketID(packetID);
        setPacketType(packetType);
        setPayloadLength(payloadLength);
        // Fragment total is set before fragment ID because setFragmentID compares against the
        // current fragmentTotal. In the other order a new header would still hold total 0 and
        // reject every ID above 0. The checksum starts at zero and is filled in by Packet.
        setFragmentTotal(fragmentTotal);
        setFragmentID(fragmentID);
        setOriginAddress(originAddress);
        setDestinationAddress(destinationAddress);
        setNextHopAddress(nextHopAddress);
        setCRC(PacketHeader.CRC_INITIAL_VALUE);
    }

    // Construct the object if a byte array is provided
    public PacketHeader(byte[] header) throws IllegalArgumentException {
        if (header.length < PACKET_HEADER_LENGTH_BYTES)
            throw new IllegalArgumentException("Header has invalid length");
        // Byte layout: 0 holds version and TTL, 1 packet ID, 2 type and payload length, 3 fragment
        // ID and total, 4 to 6 origin, destination and next hop, 7 the checksum. Bytes past the
        // eighth are ignored.
        setVersion(Util.getBitsValue(header[0], 1, 7));
        setTTL(Util.getBitsValue(header[0], 7, 0));
        // Read as unsigned through Util.byteToInt, matching the (byte) cast in getHeaderByte.
        setPacketID(Util.byteToInt(header[1]));
        setPacketType(Util.getBitsValue(header[2], 2, 6));
        setPayloadLength(Util.getBitsValue(header[2], 6, 0));
        // Total is set before ID here too, for the same bound check in setFragmentID.
        setFragmentTotal(Util.getBitsValue(header[3], 4, 0));
        setFragmentID(Util.getBitsValue(header[3], 4, 4));

        // The temporary Address only carries the byte; setOriginAddress copies it into this
        // header's own object.
        setOriginAddress(new Address(header[4]));
        setDestinationAddress(new Address(header[5]));
        setNextHopAddress(new Address(header[6]));
        // The received checksum is kept as read and is not checked here.
        setCRC(header[7]);
    }

    public int getVersion() {
        return version;
    }

    public int getTTL() {
        return ttl;
    }

    public int getPacketID() {
        return packetID;
    }

    public PacketType getPacketType() {
        return packetType;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public int getFragmentID() {
        return fragmentID;
    }

    public int getFragmentTotal() {
        return fragmentTotal;
    }

    /**
     * Returns the header's own Address, so changes made to it change this header.
     */
    public Address getOriginAddress() {
        return originAddress;
    }

    public Address getDestinationAddress() {
        return destinationAddress;
    }

    public Address getNextHopAddress() {
        return nextHopAddress;
    }

    public byte getCRC() {
        return crc;
    }

    public void setVersion(int version) throws IllegalArgumentException {
        if (version != PacketHeader.VERSION)
            throw new IllegalArgumentException("Version of the protocol not valid");
        this.version = version;
    }

    public void setTTL(int ttl) throws IllegalArgumentException {
        if (ttl < 0 || ttl > PacketHeader.TTL_INITIAL_VALUE)
            throw new IllegalArgumentException("TTL invalid");
        this.ttl = ttl;
    }

    public void setPacketID(int packetID) throws IllegalArgumentException {
        if (packetID < 0 || packetID > PacketHeader.PACKET_ID_MAX_VALUE)
            throw new IllegalArgumentException("PacketID invalid");
        this.packetID = packetID;
    }

    /**
     * Must not be null, because getHeaderByte calls ordinal() on it.
     */
    public void setPacketType(PacketType packetType) {
        this.packetType = packetType;
    }

    public void setPacketType(int packetTypeIdx) throws IllegalArgumentException {
        // Indexes PacketType.values(), so 0 is DATA_NORMAL, 1 is DATA_PRIORITY, 2 is ROUTING, and
        // 3 or more is rejected; reordering the enum changes what each wire value means.
        if (packetTypeIdx < 0 || packetTypeIdx >= PacketType.values().length)
            throw new IllegalArgumentException("PacketType invalid");
        this.packetType = PacketType.values()[packetTypeIdx];
    }

    public void setPayloadLength(int payloadLength) throws IllegalArgumentException {
        if (payloadLength < 0 || payloadLength > PacketHeader.PAYLOAD_LENGTH_MAX_VALUE)
            throw new IllegalArgumentException("PayloadLength invalid");
        this.payloadLength = payloadLength;
    }

    public void setFragmentID(int fragmentID) throws IllegalArgumentException {
        // Bounded by both the field maximum and the current fragmentTotal, so fragmentTotal must
        // already be set.
        if (fragmentID < 0 || fragmentID > PacketHeader.FRAGMENT_ID_MAX_VALUE || fragmentID > fragmentTotal)
            throw new IllegalArgumentException("FragmentID invalid");
        this.fragmentID = fragmentID;
    }

    public void setFragmentTotal(int fragmentTotal) throws IllegalArgumentException {
        if (fragmentTotal < 0 || fragmentTotal > PacketHeader.FRAGMENT_TOTAL_MAX_VALUE)
            throw new IllegalArgumentException("FragmentTotal invalid");
        this.fragmentTotal = fragmentTotal;
    }

    public void setOriginAddress(Address originAddress) throws IllegalArgumentException {
        // A null argument makes Address.setAddress throw IllegalArgumentException.
        this.originAddress.setAddress(originAddress);
    }

    public void setDestinationAddress(Address destinationAddress) throws IllegalArgumentException {
        this.destinationAddress.setAddress(destinationAddress);
    }

    public void setNextHopAddress(Address nextHopAddress) throws IllegalArgumentException {
        this.nextHopAddress.setAddress(nextHopAddress);
    }

    public void setCRC(byte crc) throws IllegalArgumentException {
        this.crc = crc;
    }

    /**
     * Compare this Object to another object to see if they are the same
     *
     * @param obj the Object containing the PacketHeader to compare to
     * @return a boolean value
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) // null object is not a PacketHeader object
            return false;
        if (obj == this) // same object
            return true;
        if (!(obj instanceof PacketHeader)) // not a PacketHeader object
            return false;

        // two different objects should be checked how its attributes values
        PacketHeader compareTo = (PacketHeader) obj;
        // Compares every field except crc, and compares addresses by byte value, so headers that
        // differ only in checksum are equal.
        if (compareTo.destinationAddress.getAddress() == destinationAddress.getAddress() &&
                compareTo.fragmentID == fragmentID &&
                compareTo.fragmentTotal == fragmentTotal &&
                compareTo.nextHopAddress.getAddress() == nextHopAddress.getAddress() &&
                compareTo.originAddress.getAddress() == originAddress.getAddress() &&
                compareTo.packetID == packetID &&
                compareTo.packetType.equals(packetType) &&
                compareTo.payloadLength == payloadLength &&
                compareTo.ttl == ttl &&
                compareTo.version == version)
            return true;
        return false;
    }

    public synchronized static int getPacketIDCounter() {
        // Increments and then wraps modulo PACKET_ID_MAX_VALUE + 1, so the first call returns 1
        // and the call after one that returned PACKET_ID_MAX_VALUE returns 0. Synchronization
        // keeps concurrent callers from receiving the same value.
        packetIDCounter = (packetIDCounter + 1) % (PacketHeader.PACKET_ID_MAX_VALUE + 1);
        return packetIDCounter;
    }

    // Method quantizes the different variable fields to return them inline in
    // the byte array
    public byte[] getHeaderByte() {
        byte[] headerRaw = new byte[PacketHeader.PACKET_HEADER_LENGTH_BYTES];
        // The ordinal is the wire value, decoded again by setPacketType(int).
        int packetTypeIdx = this.getPacketType().ordinal();

        // Each pair of calls ORs two fields into one byte, using the same arguments the byte-array
        // constructor reads with; changing one side without the other breaks parsing.
        headerRaw[0] = Util.calcBitsValue(this.getVersion(), 1, 7);
        headerRaw[0] |= Util.calcBitsValue(this.getTTL(), 7, 0);
        // The cast keeps the low eight bits, so IDs above 127 become negative bytes and are read
        // back as unsigned.
        headerRaw[1] = (byte) this.getPacketID();
        headerRaw[2] = Util.calcBitsValue(packetTypeIdx, 2, 6);
        headerRaw[2] |= Util.calcBitsValue(this.getPayloadLength(), 6, 0);
        headerRaw[3] = Util.calcBitsValue(this.getFragmentID(), 4, 4);
        headerRaw[3] |= Util.calcBitsValue(this.getFragmentTotal(), 4, 0);
        headerRaw[4] = this.getOriginAddress().getAddress();
        headerRaw[5] = this.getDestinationAddress().getAddress();
        headerRaw[6] = this.getNextHopAddress().getAddress();
        // The stored checksum goes out as it is, so Packet recomputes it in its constructors and
        // in setPayload.
        headerRaw[7] = this.getCRC();

        return headerRaw;
    }

    public void printPacketHeader() {
        // Prints to standard output with no trailing newline, showing addresses as unsigned ints.
        System.out.print(
                "Version: " + version + "\n" +
                        "TTL: " + ttl + "\n" +
                        "Packet ID: " + packetID + "\n" +
                        "Packet Type: " + packetType + "\n" +
                        "Payload Lenght: " + payloadLength + "\n" +
                        "Fragment ID: " + fragmentID + "\n" +
                        "Fragment Total: " + fragmentTotal + "\n" +
                        "Origin Address: " + originAddress.getAddress_Int() + "\n" +
                        "Destination Address: " + destinationAddress.getAddress_Int() + "\n" +
                        "Next Hop Address: " + nextHopAddress.getAddress_Int() + "\n" +
                        "CRC: " + crc);
    }
}
