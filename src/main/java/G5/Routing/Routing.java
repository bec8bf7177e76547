package G5.Routing;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.OutputInterface;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketType;
import G5.SharedSingletons.PacketACK;
import G5.SharedSingletons.Shared;
import G5.Util.Util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Singleton class that takes care of routing packets.
 * The class keeps a routing table so that it knows what's the next node to reach a given destination.
 */
public class Routing {
	/**
	 * Singleton pattern, static reference to the instance of the class.
	 */
	private static Routing instance = null;
	
	/**
	 * Type of message: ACK 
	 */
	public static final byte MSGTYPE_ACK = 3;

	/**
	 * Position of payload which corresponds to msg type.
	 */
	protected static final int MSGTYPE_INDEX = 0;
	/**
	 * Positions of the packet ID and fragment ID in an ACK payload.
	 */
	private static final int MSGTYPE_INDEX__ACK_PACKETID = 1;
	/**
	 * The ACK payload layout is: type, packet ID, fragment ID. So a payload must be at least 3
	 * bytes long.
	 */
	private static final int MSGTYPE_INDEX__ACK_FRAGMENTID = 2;
	
	/**
	 * Connection to the outgoing queue to the HMI process.
	 */
	private ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Normal;
	
	/**
	 * Address of the current node.
	 */
	private final Address nodeAddress;
	
	/**
	 * Routing table responsible for taking care of routing algorithms.
	 */
	private final RoutingTable routingTable;
	
	private final PacketACK packetACK = PacketACK.getInstance();
	
	/**
	 * Private constructor (singleton). 
	 */
	private Routing() {
		final Shared shared = Shared.getInstance();
		this.queueReceiverProcessing_Normal = shared.queueReceiverProcessing_Normal;
		this.nodeAddress = shared.nodeAddress;
		if(shared.nodeType == NodeType.ANDROID) {
			this.routingTable = AndroidRoutingTable.getInstance();
		}
		else {
			this.routingTable = BackendRoutingTable.getInstance();
		}
	}
	
	/**
	 * Returns an instance of this class (singleton).
	 * @return
	 */
	public synchronized static Routing getInstance() {
        if (Routing.instance == null) {
        	Routing.instance = new Routing();
        }
        return Routing.instance;
    }
	
	/**
	 * Processes a received packet.
	 * @param packet
	 */
	public synchronized Packet processPacket(Packet packet){
		if(!this.routingTable.validatePacket(packet)) {
			return null;
		}
		else if(packet.getHeader().getPacketType() == PacketType.ROUTING) {
			// Routing packets this node created itself only get a next hop assigned and are sent.
			// They are not parsed again.
			if(packet.getHeader().getOriginAddress().equals(this.nodeAddress)) {
				return this.processLocalRoutingPacket(packet);
			}
			// Routing packets addressed to another node, such as an ACK on its way back to its
			// origin, are forwarded like data. The others are consumed here.
			if(!packet.getHeader().getDestinationAddress().equals(this.nodeAddress) &&
					!packet.getHeader().getDestinationAddress().equals(Address.BROADCAST_ADDRESS)) {
				return this.processDataPacket(packet);
			}
			this.processRoutingPacket(packet);
			return null;
		}
		else {
			return this.processDataPacket(packet);
		}
	}
	
	/**
	 * Processes data packets.
	 * @param packet
	 */
	private synchronized Packet processDataPacket(Packet packet) {
		try {
			Address nextHopAddress = this.routingTable.getNextHopAddress(packet.getHeader().getDestinationAddress());
			packet.getHeader().setNextHopAddress(nextHopAddress);
			// TTL drops only on forwarded packets, never on our own packets or on retransmissions.
			if (!packetACK.isRetransmissionPacket(packet) && !packet.getHeader().getOriginAddress().equals(this.nodeAddress)) {
				packet.getHeader().setTTL(packet.getHeader().getTTL() - 1);
			}
			// The CRC is recomputed because the next hop and the TTL may have changed.
			packet.calculateCRC();

			OutputInterface outputInterface = this.routingTable.getOutputInterface(packet);
			// A packet delivered locally triggers an ACK back to its origin, before the packet is
			// handed to the HMI.
			if(outputInterface == OutputInterface.HMI) {
				//Send ACK back to the origin
				queueReceiverProcessing_Normal.add(genRoutingACKMessage(packet.getHeader().getOriginAddress(), 
						packet.getHeader().getPacketID(), packet.getHeader().getFragmentID()));
				return packet;
			}
			else {
				// Our own outgoing packets are registered for ACK tracking. If registration fails,
				// the packet is not sent.
				if(packet.getHeader().getOriginAddress().equals(this.nodeAddress)) {
					try {
						packetACK.addPacket(packet);
					} catch (IllegalArgumentException e) {
						return null;
					}
				}
				return packet;
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Does something depending on the routing packet type (ACK/other).
	 * @param packet
	 */
	private synchronized void processRoutingPacket(Packet packet) {
		final byte[] payload = packet.getPayload();
		if(payload == null || payload.length <= Routing.MSGTYPE_INDEX) {
			return;
		}
		// ACKs are handled here. Every other type byte is passed to the routing table.
		switch(payload[Routing.MSGTYPE_INDEX]) {
			case Routing.MSGTYPE_ACK:
				this.processReceivedACKMessage(packet);
				break;
			default:
				//This is just to appoint a routing related packet, where we don't know exactly what to do with.
				//So, send to routing table instance for it to take its own measurements
				this.routingTable.processRoutingPacket(packet);
				break;
		}
		
	}

	/**
	 * Processes routing packets originated from this node.
	 * @param packet
	 * @return a packet if it to be sent
	 */
	private synchronized Packet processLocalRoutingPacket(Packet packet) {
		Address nextHopAddress = this.routingTable.getNextHopAddress(packet.getHeader().getDestinationAddress());
		packet.getHeader().setNextHopAddress(nextHopAddress);
		packet.calculateCRC();
		return packet;
	}
	
	/**
	 * Returns the output interface of a packet.
	 * @param packet
	 * @return
	 */
	public synchronized OutputInterface getOutputInterface(Packet packet) {
		return this.routingTable.getOutputInterface(packet);
	}
	
	/**
	 * Generates and returns ROUTING: ACK message packet.
	 * @return
	 */
	private synchronized Packet genRoutingACKMessage(Address originAddress, int packetID, int fragmentID) {
		// IDs are packed into single bytes, so only their low byte survives.
		byte[] payload = new byte[] {
				Routing.MSGTYPE_ACK,
				Util.unsignedIntToByte(packetID),
				Util.unsignedIntToByte(fragmentID)
		};
		
		final Packet packet = new Packet(PacketType.ROUTING, this.nodeAddress, originAddress, payload);
		// The next hop stays null, as validatePacket requires: processLocalRoutingPacket sets it to
		// the current route back to the origin, or broadcast if no route is known.
		
		return packet;
	}

	/**
	 * Receives a packet ACK and adds it to the PacketACK set.
	 * @param packet
	 */
	private synchronized void processReceivedACKMessage(Packet packet) {
		final byte[] payload = packet.getPayload();
		// Payloads shorter than 3 bytes cannot hold both IDs and are ignored.
		if(payload == null || payload.length <= MSGTYPE_INDEX__ACK_FRAGMENTID) {
			return;
		}
		byte packetID = payload[MSGTYPE_INDEX__ACK_PACKETID];
		byte fragmentID = payload[MSGTYPE_INDEX__ACK_FRAGMENTID];
		this.packetACK.processReceivedAck(packetID, fragmentID);
	}

	/**
	 * Sets GSM on/off (Do we have access to base station or not)
	 */
	public synchronized void setGSMOnState(boolean state) {
		this.routingTable.setGSMOnState(state);
	}

	/**
	 * Returns the routing table which is currently being used.
	 * @return
	 */
	public synchronized RoutingTable getRoutingTable() {
		return this.routingTable;
	}
	
	
}
