/*
 * Decides whether an incoming packet is a duplicate by remembering when each combination of origin
 * address, packet ID and fragment ID was last seen. One shared instance serves every processing
 * thread, and checkDuplicate is synchronized so each lookup and update of the map happens as one
 * step. A repeat counts as a duplicate only if it arrives within VALIDATION_TIME of the previous
 * sighting and PacketACK does not flag it as a retransmission.
 */
package G5.Processing;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.Packet;
import G5.SharedSingletons.PacketACK;
import G5.Util.Util;

import java.util.HashMap;

class DetectDuplicates
{
	//Singleton Pattern
	private static DetectDuplicates instance = null;

	/**
	 * Window within which a repeated key counts as a duplicate, in the units that
	 * Util.getCurrentTimestamp uses.
	 */
	private static final int VALIDATION_TIME = 10;
	private HashMap<AddressPacketID_Key, Integer> packetsReceivedMap;

	private final PacketACK packetACK;

	private DetectDuplicates()
	{
		packetsReceivedMap = new HashMap<AddressPacketID_Key, Integer>();
		packetACK = PacketACK.getInstance();
	}

	public synchronized static DetectDuplicates getInstance() {
		if(instance == null)
		{
			instance = new DetectDuplicates();
		}
		return instance;
	}

	public synchronized boolean checkDuplicate(Packet packet)
	{
		AddressPacketID_Key toCheck_Key = new AddressPacketID_Key(packet.getHeader().getOriginAddress(), packet.getHeader().getPacketID(), packet.getHeader().getFragmentID());
		int currTimestamp = Util.getCurrentTimestamp();

		if(!packetsReceivedMap.containsKey(toCheck_Key))
		{
			packetsReceivedMap.put(toCheck_Key, currTimestamp);
			return false;
		}
		else
		{
			// A retransmission is accepted and returns before the stored stamp is refreshed.
			if(packetACK.isRetransmissionPacket(packet))
				return false;

			// Example: if the difference between now and the stored stamp is 4, then 4 < 10 and
			// the packet is rejected; at 10 or more it is accepted. Both branches refresh the
			// stamp, so a steady stream of repeats keeps being rejected.
			int timestamp = packetsReceivedMap.get(toCheck_Key);
			if(Util.getTimestampDifference(currTimestamp, timestamp) < VALIDATION_TIME)
			{
				packetsReceivedMap.put(toCheck_Key, currTimestamp);
				return true;
			}			
			packetsReceivedMap.put(toCheck_Key, currTimestamp);

			return false;
		}
	}

	class AddressPacketID_Key
	{
		public Address originAddress;
		int packetID;
		int fragmentID;

		public AddressPacketID_Key(Address originAddress, int packetID, int fragmentID)
		{
			this.originAddress = originAddress;
			this.packetID = packetID;
			this.fragmentID = fragmentID;
		}

		@Override
		public boolean equals(Object other)
		{
			if(other == null)
				return false;

			if(other == this)
				return true;

			if (!(other instanceof AddressPacketID_Key))
				return false;

			AddressPacketID_Key compareTo = (AddressPacketID_Key) other;

			if(  this.originAddress.equals(compareTo.originAddress) && this.packetID == compareTo.packetID && this.fragmentID == compareTo.fragmentID )
				return true;

			return false;
		}

		@Override
		public int hashCode()
		{
			return ((this.originAddress.getAddress_Int()*1000)*100) + (this.packetID * 100) + this.fragmentID;
		}
	}
}
