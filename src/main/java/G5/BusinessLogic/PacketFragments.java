/*
 * Collects the fragments of one packet, identified by packet ID and origin address, until
 * fragmentsTotal of them have arrived; getPayload then joins them in fragment order through
 * Packet.assemblePayload. The constructor that takes a Packet adopts that packet's ID, origin and
 * total, and adds it as the first fragment.
 */
package G5.BusinessLogic;

import java.util.ArrayList;
import java.util.List;

public class PacketFragments {

    private int packetID;
    private Address originAddress = new Address(Address.NULL_ADDRESS.getAddress());
    private List<Packet> packetArray;
    private int fragmentsReceived;
    private int fragmentsTotal;

    public PacketFragments(int packetID, Address originAdress, int fragmentsTotal) {
        this.packetID = packetID;
        this.originAddress = originAdress;
        this.fragmentsReceived = 0;
        this.fragmentsTotal = fragmentsTotal;
        this.packetArray = new ArrayList<Packet>(fragmentsTotal);
    }

    public PacketFragments(Packet packet) {
        this(packet.getHeader().getPacketID(), packet.getHeader().getOriginAddress(), packet.getHeader().getFragmentTotal());
        this.addFragment(packet);
    }

    public synchronized Address getOriginAddress() {
        return originAddress;
    }

    public synchronized int getPacketID() {
        return packetID;
    }

    public synchronized byte[] getPayload() throws Exception {
        return Packet.assemblePayload(packetArray.toArray(new Packet[packetArray.size()]));
    }

    public void addFragment(Packet packet) throws IllegalArgumentException {
        // Throws IllegalArgumentException for a fragment from another origin or packet ID, for one
        // equal to a stored fragment under Packet.equals, and for any fragment once the count has
        // reached fragmentsTotal; e.g. with a total of 3 the fourth add fails.
        if (packet.getHeader().getOriginAddress().equals(originAddress) && packet.getHeader().getPacketID() == packetID) {
            // Check if fragment has already been added to the packetArray
            if (packetArray.contains(packet))
                throw new IllegalArgumentException("Fragment has already been added.");

            if (this.isComplete())
                throw new IllegalArgumentException("Trying to add fragment to a complete collection of packets.");

            packetArray.add(packet);
            fragmentsReceived++;
        } else {
            throw new IllegalArgumentException("Trying to add fragment not related to the remaining fragments.");
        }
    }

    /**
     * With fragmentsTotal 0 this is true from the start, so every addFragment throws.
     */
    public boolean isComplete() {
        return fragmentsReceived == fragmentsTotal;
    }
}
