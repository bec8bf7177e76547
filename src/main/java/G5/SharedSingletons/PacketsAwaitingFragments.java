/*
 * Groups incoming fragments into one collection per packet, keyed by packet ID and origin address.
 * addFragment creates a collection on the first fragment and extends it afterwards. The other
 * methods look it up by the same pair to test completeness, read it or remove it. Every public
 * method is synchronized, so each containsKey-then-get or containsKey-then-put sequence runs as
 * one step against other callers.
 */
package G5.SharedSingletons;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public class PacketsAwaitingFragments {

    private static PacketsAwaitingFragments instance = null;
    private ConcurrentHashMap<PacketFragments_Key, PacketFragments> packetFragmentsMap;

    private PacketsAwaitingFragments() {
        packetFragmentsMap = new ConcurrentHashMap<>();
    }

    public static synchronized PacketsAwaitingFragments getInstance() {
        if (instance == null) {
            instance = new PacketsAwaitingFragments();
        }
        return instance;
    }

    /**
     * Adds a new packet fragment to the correspondent existing collection of
     * packet fragments. In case the collection hasn't been created yet, a new
     * collection is created.
     *
     * @param packet The packet to be added.
     */
    public synchronized void addFragment(Packet packet)
            throws IllegalArgumentException {
        // Fragments share a collection only when both the packet ID and the origin address match.
        PacketFragments_Key key = new PacketFragments_Key(
                packet.getHeader().getPacketID(),
                packet.getHeader().getOriginAddress());

        if (packetFragmentsMap.containsKey(key)) {
            PacketFragments packetFragments = packetFragmentsMap.get(key);
            packetFragments.addFragment(packet);
            // The collection is changed in place; replace puts the same object back under the same
            // key.
            packetFragmentsMap.replace(key, packetFragments);
        } else {
            // The first fragment seen for a key creates the collection.
            PacketFragments packetFragments = new PacketFragments(packet);
            packetFragmentsMap.put(key, packetFragments);
        }
    }

    /**
     * Removes the collection of fragments of a packet.
     *
     * @param packetID The ID of the packet whose fragments are removed.
     * @param originAddress The origin address of the packet whose fragments
     * are removed.
     * @throws IllegalArgumentException If the fragments collection isn't found.
     */
    public synchronized void removeFragmentsCollection(
            int packetID,
            Address originAddress)
            throws IllegalArgumentException {
        PacketFragments_Key key = new PacketFragments_Key(packetID, originAddress);

        // A missing key raises IllegalArgumentException rather than being ignored.
        if (!packetFragmentsMap.containsKey(key)) {
            throw new IllegalArgumentException("Trying to access non-existent packet collection of fragments.");
        } else {
            packetFragmentsMap.remove(key);
        }
    }

    public synchronized boolean isComplete(int packetID, Address originAddress)
            throws NoSuchElementException {
        PacketFragments_Key key = new PacketFragments_Key(packetID, originAddress);

        // A missing key raises IllegalArgumentException here, even though NoSuchElementException
        // is declared.
        if (!packetFragmentsMap.containsKey(key)) {
            throw new IllegalArgumentException("Trying to access non-existent packet collection of fragments.");
        }

        return packetFragmentsMap.get(key).isComplete();
    }

    public synchronized PacketFragments getPacketFragments(
            int packetID,
            Address originAddress)
            throws NoSuchElementException {
        PacketFragments_Key key = new PacketFragments_Key(packetID, originAddress);

        // Unlike the two methods above, a missing key raises NoSuchElementException here.
        if (!packetFragmentsMap.containsKey(key)) {
            throw new NoSuchElementException("PacketFragments does not exist in the list.");
        } else {
            return packetFragmentsMap.get(key);
        }
    }

    /**
     * Equality uses both the origin address and the packet ID, so it agrees with the fields
     * hashCode uses.
     */
    class PacketFragments_Key {

        public int packetID;
        public Address originAddress;

        public PacketFragments_Key(int packetID, Address originAddress) {
            this.packetID = packetID;
            this.originAddress = originAddress;
        }

        @Override
        public boolean equals(Object other) {
            PacketFragments_Key compareTo;

            if (other == null) {
                return false;
            }

            if (other == this) {
                return true;
            }

            if (!(other instanceof PacketFragments_Key)) {
                return false;
            }

            compareTo = (PacketFragments_Key) other;

            if (originAddress.equals(compareTo.originAddress) && packetID == compareTo.packetID) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Example: address int 5 and packet ID 7 hash to 5007. Keys that share a hash are
            // still told apart by equals.
            return originAddress.getAddress_Int() * 1000 + packetID;
        }
    }
}
