package G5.Routing;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.OutputInterface;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;
import G5.BusinessLogic.PacketType;
import G5.SharedSingletons.PacketsAwaitingFragments;
import G5.SharedSingletons.Shared;
import G5.Util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Android side routing table.
 *
 */
class AndroidRoutingTable implements RoutingTable{

	/**
	 * Singleton pattern, static reference to the instance of the class.
	 */
	private static AndroidRoutingTable instance = null;

	/**
	 * Type of message: HELLO
	 */
	private static final byte MSGTYPE_HELLO = 1;
	/**
	 * Type of message: TC
	 */
	private static final byte MSGTYPE_TC = 2;
	
	/**
	 * Position of payload which corresponds to msg type.
	 */
	private static final int MSGTYPE_INDEX = 0;
	/**
	 * Position of the payload where the TC elements start.
	 */
	private static final int MSGTYPE_INDEX__TC_PAYLOAD = 1;
	
	/**
	 * Period at which to send hello messages, specified in seconds.
	 */
	private final static int HELLO_PERIOD = 30;
	/**
	 * Timestamp validation period for entries corresponding to local neighbours.
	 * Periodicity of HELLO messages + margin.
	 */
	protected final static int HELLO_TIMESTAMP_VALIDATION = HELLO_PERIOD + 5;
	/**
	 * Timestamp validation period for entries corresponding to non-local neighbours.
	 * Similar to HELLO_TIMESTAMP_VALIDATION.
	 */
	protected final static int TC_TIMESTAMP_VALIDATION = HELLO_PERIOD + 5;
	
	/**
	 * Connection to the outgoing queue to the Sender process.
	 */
	private final ConcurrentLinkedQueue<Packet> queueProcessingSender_Radio;
	/**
	 * Address of the current node.
	 */
	private final Address nodeAddress;
	
	/**
	 * Stores if the current node is connected to base station (GSM).
	 */
	private boolean gsmOn = false;
	
	/**
	 * Array to store IdDest - NextHop relations.
	 */
	private List<RoutingTableLine> routingTableArray = new ArrayList<RoutingTableLine>();
	
	/**
	 * Addresses recorded from received HELLO messages. Nothing here reads the set yet, since isMPR
	 * always returns true.
	 */
	private MPRSelectorSet mprSelectorSet = new MPRSelectorSet();
	
	/**
	 * Flag to signal that something has been changed in the routing table
	 */
	private boolean topologyChanged = false;
	
	/**
	 * Stores TCElements that must be advertised to neighbours.
	 */
	private ArrayList<TCElement> tcChanges = new ArrayList<TCElement>();
	
	/**
	 * Semaphore for thread-safe access to tcChanges. 
	 */
	private final Semaphore sem = new Semaphore(1, true);
	
	/**
	 * Shared with the TC receive path, so routes this node advertised itself are treated as
	 * duplicates when neighbours echo them back.
	 */
	private final DetectDuplicates_TCRoute detectDuplicates_TCRoutes = DetectDuplicates_TCRoute.getInstance();
	
	/**
	 * Collects TC fragments until a whole TC payload can be parsed.
	 */
	private final PacketsAwaitingFragments packetsAwaitingFragments = PacketsAwaitingFragments.getInstance();
	
	/**
	 * Thread used to send HELLO messages, to obtain information about the node's neighbours.
	 */
	private ScheduledExecutorService scheduledExecService = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * Private constructor (singleton).
	 */
	private AndroidRoutingTable() {
		// Must run before the addRoute calls below, because addRoute for the node's own route
		// needs nodeAddress.
		final Shared shared = Shared.getInstance();
		this.nodeAddress = shared.nodeAddress;
		this.queueProcessingSender_Radio = shared.queueProcessingSender_Radio;
		
		// Hop count 0 keeps these two lines valid forever, so they survive every
		// clearInvalidEntries pass.
		this.addRoute(Address.BROADCAST_ADDRESS, Address.BROADCAST_ADDRESS, 0);
		this.addRoute(this.nodeAddress, this.nodeAddress, 0);
				
		/*
		 * Repeat the following procedure every HELLO_PERIOD seconds
		 * 
		 * This procedure takes care of:
		 * 	- Sending HELLO messages.
		 * 	- Sending TC messages if routing table has changed.
		 */
		this.scheduledExecService.scheduleAtFixedRate(new Runnable() {
			
			// Runs on the executor thread. Each step takes the instance lock itself, so steps from
			// receive threads can interleave between them.
			public void run() {
				// Expired entries are cleared before the table is printed and before any TC is
				// built, so stale routes are not advertised.
				AndroidRoutingTable.this.clearInvalidEntries();
				if(AndroidRoutingTable.this.getGSMOnState()) {
					// Re-queued every period while GSM is on, so the backend route keeps being
					// advertised even when the table is otherwise unchanged.
					AndroidRoutingTable.this.addTCChange_Add(Address.BACKEND_ADDRESS, 1);
				}
				printRoutingTable();
				AndroidRoutingTable.this.sendRoutingHello();
				// Must follow the backend TC change above, or that change would wait a full period
				// before being sent.
				AndroidRoutingTable.this.sendRoutingTC_IfAvailable();
				
			}
		}, 0, HELLO_PERIOD, TimeUnit.SECONDS);
	}
	
	/**
	 * Returns an instance of this class (singleton).
	 * @return
	 */
	public synchronized static AndroidRoutingTable getInstance() {
        // A single lock on the class makes sure only one instance is created, and with it only one
        // HELLO scheduler.
        if (AndroidRoutingTable.instance == null) {
        	AndroidRoutingTable.instance = new AndroidRoutingTable();
        }
        return AndroidRoutingTable.instance;
    }
	
	/**
	 * Given a destAddress and its next-hop, adds that record to the routing table array.
	 * The method takes care to detect if an entry already exists on the specified parameters
	 * and acts accordingly.
	 * Further this registers the change so that it is advertised to the neighbours.
	 * @param destAddress
	 * @param nextHopAddress
	 * @param hopCount
	 */
	@Override
	public synchronized void addRoute(Address destAddress, Address nextHopAddress, int hopCount) {
		// An unknown destination shows up as a NoSuchElementException, which adds a new line. In
		// both branches the change is queued for the next TC.
		try {
			final int index = this.getRoutingTableLineIndex(destAddress);
			this.routingTableArray.get(index).addEntry(nextHopAddress, hopCount, Util.getCurrentTimestamp());
			this.addTCChange_Add(destAddress, hopCount);
		} catch (NoSuchElementException e) {
			this.routingTableArray.add(new RoutingTableLine(destAddress, nextHopAddress, hopCount, Util.getCurrentTimestamp()));
			this.addTCChange_Add(destAddress, hopCount);
		}
	}
	
	/**
	 * Remove a route from the routing table.
	 */
	@Override
	public synchronized void removeRoute(Address destAddress, Address nextHopAddress) {
		try {
			// A missing line or a missing next hop is ignored, and then no remove change is
			// queued.
			final int index = this.getRoutingTableLineIndex(destAddress);
			try {
				this.routingTableArray.get(index).removeEntry(nextHopAddress);
				this.addTCChange_Remove(destAddress);
			} catch (IllegalArgumentException e) {
				//Not important, so, nothing happens
			}
		}
		catch (NoSuchElementException e) {
			//Not important, so, nothing happens
		}
	}

	/**
	 * Returns the better next-hop for a given destination.
	 */
	@Override
	public synchronized Address getNextHopAddress(Address destAddress) {
		try {
			final int index = this.getRoutingTableLineIndex(destAddress);
			return this.routingTableArray.get(index).getNextHopAddress();
		} catch (NoSuchElementException e) {
			// With no route known the packet is broadcast, and getOutputInterface then maps it to
			// BROADCAST.
			return Address.BROADCAST_ADDRESS;
		}
	}
	
	/**
	 * Returns output interface for the packet if it's valid.
	 * @param packet
	 * @return
	 */
	@Override
	public synchronized OutputInterface getOutputInterface(Packet packet) {
		final Address destAddress = packet.getHeader().getDestinationAddress();
		final Address nextHopAddress = packet.getHeader().getNextHopAddress();
		// The checks run in priority order. Local delivery wins over GSM, and the backend goes to
		// GSM only while GSM is on; otherwise it falls through to radio or broadcast.
		if(destAddress.equals(this.nodeAddress)) {
			return OutputInterface.HMI;
		}
		else if(destAddress.equals(Address.BACKEND_ADDRESS) && this.getGSMOnState()) {
			return OutputInterface.GSM;
		}
		else if(destAddress.equals(Address.BROADCAST_ADDRESS) || nextHopAddress.equals(Address.BROADCAST_ADDRESS)) {
			return OutputInterface.BROADCAST;
		}
		else {
			return OutputInterface.RADIO;
		}
	}
	
	/**
	 * Method that takes care of 
	 *  - verifying: packet type (routing / data info packet), origin, destination
	 *  - returns if packet should keep being processed or not
	 */
	public synchronized boolean validatePacket(Packet packet) {
		if(!packet.validatePacket()) {
			return false;
		}
		else if(!packet.getHeader().getNextHopAddress().equals(this.nodeAddress) &&
				!packet.getHeader().getNextHopAddress().equals(Address.BROADCAST_ADDRESS) &&
				!packet.getHeader().getNextHopAddress().equals(Address.NULL_ADDRESS)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Method that takes care of recognizing the packet type received and call the corresponding methods.
	 * To implement a new messages containing anything routing related, implement the corresponding method
	 * on this class, its ID in the attributes of this class and add a case to this very method to call that
	 * new method.
	 */
	@Override
	public synchronized void processRoutingPacket(Packet packet) {
		final byte[] payload = packet.getPayload();
		// An empty or null payload has no type byte and is dropped. Unknown type bytes fall
		// through the switch and are ignored.
		if(payload == null || payload.length <= AndroidRoutingTable.MSGTYPE_INDEX) {
			return;
		}
		switch(payload[AndroidRoutingTable.MSGTYPE_INDEX]) {
			case AndroidRoutingTable.MSGTYPE_HELLO:
				this.processReceivedHelloMessage(packet);
				break;
			case AndroidRoutingTable.MSGTYPE_TC:
				this.processReceivedTCMessage(packet);
				break;
		}
	}
	
	/**
	 * Sets GSM on/off (Do we have access to base station or not)
	 */
	@Override
	public synchronized void setGSMOnState(boolean state) {
		this.gsmOn = state;
		if(state) {
			this.addRoute(Address.BACKEND_ADDRESS, Address.BACKEND_ADDRESS, 1);
		}
		else {
			this.removeRoute(Address.BACKEND_ADDRESS, Address.BACKEND_ADDRESS);
		}
	}
	
	/**
	 * Generates and returns ROUTING: HELLO message packet to be advertised.
	 * @return
	 */
	private synchronized Packet genRoutingHello() {
		// A HELLO is a single type byte. The receiver takes the sender's identity from the origin
		// header.
		byte[] payload = new byte[] {
				AndroidRoutingTable.MSGTYPE_HELLO
		};
		
		final Packet packet = new Packet(PacketType.ROUTING, nodeAddress, Address.BROADCAST_ADDRESS, payload);
		packet.getHeader().setNextHopAddress(Address.BROADCAST_ADDRESS);
		// A TTL of 1 keeps HELLO to one hop, so only direct neighbours learn of this node.
		packet.getHeader().setTTL(1);
		// The CRC is computed last, after every header field has been set, because it covers them.
		packet.calculateCRC();
		
		return packet;
	}
	
	/**
	 * Given a hello message packet received, adds it as a valid neighbour.
	 * @param packet
	 */
	private synchronized void processReceivedHelloMessage(Packet packet) {
		final Address originAddr = packet.getHeader().getOriginAddress();
		// The sender is a direct neighbour, so it is recorded as its own next hop with hop count
		// 1.
		this.addRoute(originAddr, originAddr, 1);
		// Hearing from a neighbour also refreshes every route learned through it, so those routes
		// do not expire while the neighbour is alive.
		this.updateTimestampOnRoutes(originAddr);
		this.addNodeToMPRSet(originAddr);
	}
	
	/**
	 * Given a next-hop dest address, all routing lines referring to that next-hop update
	 * the timestamp of that entry.
	 * @param nextHop
	 */
	private synchronized void updateTimestampOnRoutes(Address nextHop) {
		for(RoutingTableLine rtl : this.routingTableArray) {
			rtl.updateTimestamp(nextHop, Util.getCurrentTimestamp());
		}
	}
	
	/**
	 * Generates and returns ROUTING: TC message packet(s) to be advertised.
	 * @return
	 * @throws InterruptedException 
	 */
	private synchronized Packet[] genRoutingTC() throws InterruptedException {
		List<TCElement> tcElements_List;
		
		try {
			// The copy and the clear happen under the semaphore, so a change added at the same
			// moment goes either into this TC or into the next one, never lost.
			this.sem.acquire();
			tcElements_List = new ArrayList<TCElement>(this.tcChanges); //Copy of the pending changes
			this.tcChanges.clear();
			this.topologyChanged = false;
			this.sem.release();
		} catch (InterruptedException e) {
			this.sem.release();
			throw e;
		}
		
		byte[] payload = new byte[] {
				AndroidRoutingTable.MSGTYPE_TC
		};
		
		for(TCElement tce : tcElements_List) {
			payload = Util.byteArrayCat(payload, tce.toByteArray());
			// Recording our own advertised destinations makes their echo from neighbours look like
			// a duplicate within the validation window.
			this.detectDuplicates_TCRoutes.insertTCRoute(tce.destAddress);
		}
		
		// The payload grows 3 bytes per change. For example, 4 changes give 1 + 12 = 13 bytes,
		// which may be split into several fragments.
		final Packet[] packets = Packet.fragmentPayload(PacketType.ROUTING, nodeAddress, Address.BROADCAST_ADDRESS, payload);
		for(Packet p : packets) {
			p.getHeader().setNextHopAddress(Address.BROADCAST_ADDRESS);
			p.getHeader().setTTL(1);
			p.calculateCRC();
		}
		
		return packets;
	}

	/**
	 * Given a tc message packet received, processes the message and detects duplicates..
	 * @param packet
	 */
	private synchronized void processReceivedTCMessage(Packet packet) {
		// Nothing is applied until every fragment of the TC has arrived. Partial messages just
		// return.
		this.packetsAwaitingFragments.addFragment(packet);
		
		if(!this.packetsAwaitingFragments.isComplete(packet.getHeader().getPacketID(), packet.getHeader().getOriginAddress())) {
			return;
		}
		
		final PacketFragments packetFragments = this.packetsAwaitingFragments.getPacketFragments(packet.getHeader().getPacketID(), packet.getHeader().getOriginAddress());
		this.packetsAwaitingFragments.removeFragmentsCollection(packet.getHeader().getPacketID(), packet.getHeader().getOriginAddress());
		// The TC sender becomes the next hop for every destination it advertises.
		final Address nextHopAddress = packetFragments.getOriginAddress();
		
		TCElement[] tcElements; 
		try {
			final byte[] tcElements_Payload = Util.getSubarray(packetFragments.getPayload(), AndroidRoutingTable.MSGTYPE_INDEX__TC_PAYLOAD);
			List<TCElement> tcElements_List = new ArrayList<TCElement>();
			try {
				// Reads 3-byte elements until the payload runs out
				for(int i=0; ;i+=3) {
					tcElements_List.add(new TCElement(Util.getSubarray(tcElements_Payload, i, i+2)));
				}
			} catch(Exception e) {
				// The collected elements are kept only here, in the catch. If the payload slice
				// itself fails, the outer catch drops the whole message.
				tcElements = tcElements_List.toArray(new TCElement[tcElements_List.size()]);
			}
		} catch(Exception e) {
			return;
		}
		
		for(TCElement tce : tcElements) {
			// A destination already seen within TC_TIMESTAMP_VALIDATION seconds is skipped,
			// whether it was added or removed.
			if(!this.detectDuplicates_TCRoutes.checkTCRoute(tce.destAddress)) {
				if(tce.addRemove) {
					// One extra hop is added to reach the advertised destination through the
					// sender. For example, an advertised count of 1 is stored as 2.
					this.addRoute(tce.destAddress, nextHopAddress, tce.hopCount+1);
				}
				else {
					this.removeRoute(tce.destAddress, nextHopAddress);
				}
			}
		}
	}
	
	/**
	 * A new TCElement of type "add" is added to tcChanges and signals it to the processing thread.
	 * @param destAddress
	 * @param hopCount
	 */
	protected synchronized void addTCChange_Add(Address destAddress, int hopCount) {
		this.addTCChange(new TCElement(destAddress, true, hopCount));
	}
	
	/**
	 * A new TCElement of type "remove" is added to tcChanges and signals it to the processing thread.
	 * @param destAddress
	 */
	protected synchronized void addTCChange_Remove(Address destAddress) {
		this.addTCChange(new TCElement(destAddress, false, -1)); //-1 because hopCount irrelevant
	}
	
	/**
	 * A new TCElement is added to tcChanges and signals it to the processing thread.
	 * @param toChange
	 */
	private synchronized void addTCChange(TCElement toChange) {
		try {
			this.sem.acquire();
			this.tcChanges.add(toChange);
			// The flag is set together with the list, so sendRoutingTC_IfAvailable only sends when
			// there are pending changes.
			this.topologyChanged = true;
			this.sem.release();
		} catch (InterruptedException e) {
			this.sem.release();
		}
	}
	
	/**
	 * Sends HELLO  message for neighbour discovery.
	 */
	private void sendRoutingHello() {
		this.queueProcessingSender_Radio.offer(genRoutingHello());
	}
	
	/**
	 * If TC_available and isMPR, send TC message.
	 */
	private void sendRoutingTC_IfAvailable() {
		// The flag is read without the semaphore. A change that arrives just after this check is
		// sent on the next period.
		if(this.topologyChanged && this.isMPR()) {
			Packet[] packets;
			try {
				packets = this.genRoutingTC();
				for(Packet p : packets) {
					this.queueProcessingSender_Radio.offer(p);
				}
			} catch (InterruptedException e) {
				//Interrupted, nothing is sent
			}
		}
	}

	/**
	 * Subclass to store TC Changes (do we have to advertise to our neighbours that route to 'destAddress'
	 * was added or removed?)
	 */
	class TCElement {
		protected Address destAddress = null;
		protected boolean addRemove = false;
		protected int hopCount = 0;
		
		public TCElement(Address destAddress, boolean addRemove, int hopCount) {
			this.destAddress = destAddress;
			this.addRemove = addRemove;
			this.hopCount = hopCount;
		}
		
		public TCElement(byte[] tcElement) throws Exception{
			// The wire format is 3 bytes: address, an add flag that is true only when the byte
			// equals 1, and the hop count read as unsigned.
			this(new Address(Util.byteToInt(tcElement[0])), (tcElement[1]==1), Util.byteToInt(tcElement[2]));
		}
		
		public byte[] toByteArray() {
			// The remove hop count of -1 goes through unsignedIntToByte, so its wire value depends
			// on that conversion.
			return new byte[] {destAddress.getAddress(), (addRemove ? (byte) 1 : (byte) 0), Util.unsignedIntToByte(this.hopCount)};
		}
	}
	
	/**
	 * Method to add an address to MPRSelectorSet
	 * @param address
	 */
	public synchronized void addNodeToMPRSet(Address address) {
		if(!this.mprSelectorSet.contains(address)) {
			this.mprSelectorSet.add(address);
		}
	}
	
	/**
	 * Method to remove an address to MPRSelectorSet
	 * @param address
	 */
	public synchronized void removeNodeToMPRSet(Address address) throws IllegalArgumentException{
		if(!this.mprSelectorSet.contains(address)) {
			throw new IllegalArgumentException("Trying to remove non-existing node");
		}
		this.mprSelectorSet.remove(address);
	}
	
	/**
	 * Method to check if our node is MPR.
	 * Currently every node acts as MPR.
	 * @return true
	 */
	private synchronized boolean isMPR() {
		return true;
	}
	
	/**
	 * Returns a list of node's known neighbours.
	 * @return
	 */
	private synchronized Address[] getNeighbours() {
		List<Address> ret = new ArrayList<Address>();
		for(RoutingTableLine rtl : this.routingTableArray) {
			if(this.isNeighbour(rtl.getNextHopAddress())) {
				ret.add(rtl.getDestAddress());
			}
		}
		return ret.toArray(new Address[ret.size()]);
	}
	
	/**
	 * Checks if a given address is a neighbour.
	 * @param address
	 * @return true iff the given address is a neighbour
	 */
	private synchronized boolean isNeighbour(Address address) {
		for(RoutingTableLine rtl : this.routingTableArray) {
			try {
				// getHopCount throws NoSuchElementException on a line that lacks this address,
				// and the search goes on with the next line.
				if(rtl.getHopCount(address) == 1) {
					return true;
				}
			} catch (NoSuchElementException e) {
			}
		}
		return false;
	}
	
	/**
	 * Clears all invalid entries from the routing table.  
	 */
	private synchronized void clearInvalidEntries() {
		for(RoutingTableLine rtl : this.routingTableArray) {
			rtl.clearInvalidEntries();
		}
	}
		
	/**
	 * Returns true iff the node is connected to base station.
	 * @return
	 */
	private synchronized boolean getGSMOnState() {
		return this.gsmOn;
	}
	
	/**
	 * Given a destAddress, returns the index of the routing table line related to it.
	 * @param destAddress
	 * @return the index of the routing table line related to the dest address.
	 * @throws NoSuchElementException if there isn't a routing table line containing the given destination address
	 */
	private synchronized int getRoutingTableLineIndex(Address destAddress) throws NoSuchElementException {
		for(int i=0; i<this.routingTableArray.size(); i++) {
			if(this.routingTableArray.get(i).getDestAddress().equals(destAddress)) {
				return i;
			}
		}
		throw new NoSuchElementException("There isn't a routing table line containing the given destination address");
	}
	
	/**
	 * Prints the current routing table. 
	 */
	private synchronized void printRoutingTable() {
		System.out.println("ROUTING TABLE:");
		for(RoutingTableLine rtl : this.routingTableArray) {
			// Prints the hop count of the entry currently chosen as best next hop.
			System.out.println("Dest: "+ rtl.getDestAddress().getAddress_Int()+"\t Next-hop: "+rtl.getNextHopAddress().getAddress_Int()+ "\t Hop count: "+rtl.getHopCount(rtl.getNextHopAddress()));
		}
	}
	
}
