package G5.Routing;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.OutputInterface;
import G5.BusinessLogic.Packet;
import G5.SharedSingletons.Shared;

/**
 * Routing table used for non-Android nodes. Route updates are ignored, and every packet not
 * addressed to this node goes out over GSM.
 */
class BackendRoutingTable implements RoutingTable{

	/**
	 * Singleton pattern, static reference to the instance of the class.
	 */
	private static BackendRoutingTable instance = null;
	
	/**
	 * Address of the current node
	 */
	public final Address nodeAddress;
	
	
	/**
	 * Private constructor (singleton).
	 */
	private BackendRoutingTable() {
		Shared shared = Shared.getInstance();
	
		this.nodeAddress = shared.nodeAddress;
	}
	
	/**
	 * Returns an instance of this class (singleton).
	 * @return
	 */
	public synchronized static BackendRoutingTable getInstance() {
        if (BackendRoutingTable.instance == null) {
        	BackendRoutingTable.instance = new BackendRoutingTable();
        }
        return BackendRoutingTable.instance;
    }

	/**
	 * Intentionally empty, because this node keeps no routes.
	 */
	@Override
	public void addRoute(Address destAddress, Address nextHopAddress, int hopCount) {
		//Does nothing
	}

	@Override
	public void removeRoute(Address destAddress, Address nextHopAddress) {
		//Does nothing
	}

	/**
	 * With no table, every destination is sent as broadcast.
	 */
	@Override
	public Address getNextHopAddress(Address destAddress) {
		return Address.BROADCAST_ADDRESS;
	}

	/**
	 * Everything not addressed to this node goes out over GSM, including broadcasts.
	 */
	@Override
	public synchronized OutputInterface getOutputInterface(Packet packet) {
		Address destAddress = packet.getHeader().getDestinationAddress();
			
		if(destAddress.equals(this.nodeAddress)) {
			return OutputInterface.HMI;
		}
		else {
			return OutputInterface.GSM;
		}
	}
	
	/**
	 * Method that takes care of 
	 *  - verifying: packet type (routing / data info packet), origin, destination
	 *  - returns if packet should keep being processed or not
	 */
	public boolean validatePacket(Packet packet) {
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
	 * Routing messages that reach this point, such as HELLO and TC, are ignored.
	 */
	@Override
	public void processRoutingPacket(Packet packet) {
		//Does nothing
		
	}

	@Override
	public void setGSMOnState(boolean state) {
		//Does nothing
	}

}
