/*
 * Tracks sent data packets until they are acknowledged and schedules retransmission of the ones
 * that are not. A single-thread scheduler starts in the constructor and runs once per timer
 * period. Each run picks entries that have waited at least PACKET_ACK_MAX_WAIT_TIME and are not
 * yet flagged. It flags them, clears their next hop and offers them back to the priority or normal
 * receiver-processing queue according to packet type. addPacket registers a packet, or treats a
 * match on packet ID, fragment ID and destination as a retransmission that raises the try count
 * and restarts the wait. processReceivedAck removes entries by packet and fragment ID. Shared must
 * be initialised before the first getInstance, since the constructor reads its queues.
 */
package G5.SharedSingletons;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketHeader;
import G5.Util.Util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PacketACK {

    private static PacketACK instance = null;
    /**
     * Try counts may range from 0 to this value: a first insertion plus three retransmissions. A
     * fourth re-add throws.
     */
    public static final int PACKET_ACK_MAX_TRY = 3;
    /**
     * Compared against Util.getTimestampDifference, so it is in that method's timestamp units.
     */
    public static final int PACKET_ACK_MAX_WAIT_TIME = 5;
    private static final int PACKET_ACK_TIMER_PERIOD = 1; // in seconds

    private final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Priority,
            queueReceiverProcessing_Normal;
    /**
     * Static, but every read and write goes through a synchronized method of the singleton, so the
     * one lock guards it.
     */
    private static final LinkedList<PacketACKEntry> packetWaitingACK
            = new LinkedList<PacketACKEntry>();
    private ScheduledExecutorService scheduledExecService;

    protected PacketACK() {
        this.scheduledExecService = Executors.newSingleThreadScheduledExecutor();

        Shared shared = Shared.getInstance();
        queueReceiverProcessing_Priority = shared.queueReceiverProcessing_Priority;
        queueReceiverProcessing_Normal = shared.queueReceiverProcessing_Normal;

        // Initial delay 0, so the first check runs as soon as the singleton is built.
        scheduledExecService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // unacknowledged packets are handed back to processing to be routed again
                Packet[] packets = getUnacknowledgedPackets();
                for (Packet packet : packets) {
                    switch (packet.getHeader().getPacketType()) {
                        case DATA_PRIORITY:
                            queueReceiverProcessing_Priority.offer(packet);
                            break;
                        case DATA_NORMAL:
                            queueReceiverProcessing_Normal.offer(packet);
                            break;
                        // Only the two data types are queued; any other type returns from run and
                        // ends this tick.
                        default:
                            return;
                    }
                }

            }
        }, 0,
                PACKET_ACK_TIMER_PERIOD,
                TimeUnit.SECONDS);
    }

    public static synchronized PacketACK getInstance() {
        if (instance == null) {
            instance = new PacketACK();
        }
        return instance;
    }

    /**
     * Entries are not removed here. The flag keeps each one from being returned again until
     * addPacket clears it. Example: with lastTimestamp 10 and a wait of 5, the entry is returned
     * at 15 and flagged, then skipped at 16 and after.
     */
    private synchronized Packet[] getUnacknowledgedPackets() {
        LinkedList<Packet> packets = new LinkedList<>();
        PacketACKEntry tmp;
        int currentTimestamp = Util.getCurrentTimestamp();

        for (Iterator<PacketACKEntry> it = packetWaitingACK.iterator(); it.hasNext();) {
            tmp = it.next();
            if ((Util.getTimestampDifference(currentTimestamp, tmp.getLastTimestamp())
                    >= PACKET_ACK_MAX_WAIT_TIME) && !tmp.isPacketRetransmitted()) {
                tmp.setPacketRetransmitted(true);
                // Clearing the next hop makes the packet get routed again. The CRC is recomputed
                // because the header has just changed.
                tmp.getPacket().getHeader().setNextHopAddress(Address.NULL_ADDRESS);
                tmp.getPacket().calculateCRC();

                packets.add(tmp.getPacket());
            }
        }

        return packets.toArray(new Packet[packets.size()]);
    }

    /**
     * Matches only entries already handed back by the timer, using packet ID, fragment ID and
     * destination address.
     */
    public synchronized boolean isRetransmissionPacket(Packet packet) {
        PacketHeader packetHeader = packet.getHeader();
        PacketHeader tmpHeader;
        PacketACKEntry tmp;

        for (Iterator<PacketACKEntry> it = packetWaitingACK.iterator(); it.hasNext();) {
            tmp = it.next();
            if (!tmp.isPacketRetransmitted()) {
                continue;
            }
            tmpHeader = tmp.getPacket().getHeader();
            if (tmpHeader.getPacketID() == packetHeader.getPacketID()
                    && tmpHeader.getFragmentID() == packetHeader.getFragmentID()
                    && tmpHeader.getDestinationAddress().equals(packetHeader.getDestinationAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a new packet to the ACK-wait list, or updates its entry, in case the
     * packet is a retransmission attempt. If the packet is being inserted for
     * the first time, the retry count is 0.
     *
     * @param packet The packet to be added to the list.
     * @throws IllegalArgumentException If the number of retransmissions is out
     * of the interval [0; PACKET_ACK_MAX_TRY].
     */
    public synchronized void addPacket(Packet packet) throws IllegalArgumentException {
        PacketHeader packetHeader = packet.getHeader();
        PacketHeader tmpHeader;
        PacketACKEntry tmp;
        int currentTimestamp = Util.getCurrentTimestamp();

        for (int i = 0; i < packetWaitingACK.size(); i++) {
            tmp = packetWaitingACK.get(i);
            tmpHeader = tmp.getPacket().getHeader();
            if (tmpHeader.getPacketID() == packetHeader.getPacketID()
                    && tmpHeader.getFragmentID() == packetHeader.getFragmentID()
                    && tmpHeader.getDestinationAddress().equals(packetHeader.getDestinationAddress())) {
                try {
                    /*
                     * If we got here, then the packet is a retransmission.
                     * Update the last retransmition timestamp and increase the
                     * retey count.
                     */
                    tmp.setTryCount(tmp.getTryCount() + 1);
                    // Restarting the timestamp and clearing the flag gives the retransmitted
                    // packet a fresh full wait before the timer can pick it again.
                    tmp.setLastTimestamp(currentTimestamp);
                    tmp.setPacketRetransmitted(false);
                    return;
                } catch (IllegalArgumentException ex) {
                    /*
                     * Max retransmission attemp reached: remove packet
                     * from ACK-wait list.
                     */
                    packetWaitingACK.remove(i);
                    throw ex;
                }
            }
        }

        // A new entry starts with try count 0, stamped with the current timestamp.
        packetWaitingACK.add(new PacketACKEntry(
                packet,
                currentTimestamp));
    }

    /**
     * Processes a received ACK packet. Removes the acknowledged packet from the
     * ACK-wait list.
     *
     * @param packetID The ID of the acknowledged packet.
     * @param fragmentID The fragment ID of the acknowledged packet.
     */
    public synchronized void processReceivedAck(byte packetID, byte fragmentID) {
        // Only packet and fragment IDs are compared, not the destination, so every entry with
        // those IDs is removed. The bytes are converted with Util.byteToInt to match the int
        // header values.
        for (int i = 0; i < packetWaitingACK.size(); i++) {
            PacketACKEntry tmp = packetWaitingACK.get(i);
            PacketHeader header = tmp.getPacket().getHeader();
            if (header.getPacketID() == Util.byteToInt(packetID)
                    && header.getFragmentID() == Util.byteToInt(fragmentID)) {
                // i steps back, so the element that shifted into slot i is checked too.
                packetWaitingACK.remove(i--);
            }
        }
    }

    /**
     * Entry of packetWaitingACK.
     */
    private class PacketACKEntry {

        private Packet packet;
        /**
         * Kept within [0, PACKET_ACK_MAX_TRY] by setTryCount.
         */
        private int tryCount;
        private int lastTimestamp;
        /**
         * Set by the timer when the packet is queued for resend. Cleared by addPacket when the
         * resend is registered.
         */
        private boolean packetRetransmitted;

        public PacketACKEntry(Packet packet, int lastTimestamp) {
            setTryCount(0);
            setLastTimestamp(lastTimestamp);
            setPacket(packet);
            setPacketRetransmitted(false);
        }

        public synchronized Packet getPacket() {
            return packet;
        }

        public synchronized int getTryCount() {
            return tryCount;
        }

        public synchronized int getLastTimestamp() {
            return lastTimestamp;
        }

        public synchronized boolean isPacketRetransmitted() {
            return packetRetransmitted;
        }

        public synchronized void setPacket(Packet packet) {
            this.packet = packet;
        }

        /**
         * The range check here is what makes addPacket drop an entry once it has been retried too
         * often.
         */
        public synchronized void setTryCount(int tryCount)
                throws IllegalArgumentException {
            if (tryCount < 0 || tryCount > PACKET_ACK_MAX_TRY) {
                throw new IllegalArgumentException("Invalid number of ACK retransmission count.");
            }
            this.tryCount = tryCount;
        }

        public synchronized void setLastTimestamp(int lastTimestamp) {
            this.lastTimestamp = lastTimestamp;
        }

        public synchronized void setPacketRetransmitted(boolean packetRetransmitted) {
            this.packetRetransmitted = packetRetransmitted;
        }

    }
}
