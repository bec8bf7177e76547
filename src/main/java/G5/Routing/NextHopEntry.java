package G5.Routing;

import G5.BusinessLogic.Address;
import G5.Util.Util;

/**
 * NextHopEntry.
 * This class contains the entry of a routing table which stores the details for a given next_hop address.
 *
 */
class NextHopEntry {

	private Address nextHopAddress;
	private int hopCount;
	private int timestamp;
	
	/**
	 * Constructor.
	 * @param nextHopAddress
	 * @param hopCount
	 * @param timestamp
	 */
	public NextHopEntry(Address nextHopAddress, int hopCount, int timestamp) {
		this.setNextHopAddress(nextHopAddress);
		this.setHopCount(hopCount);
		this.setTimestamp(timestamp);
	}
	
	/**
	 * Returns nextHopAddress.
	 * @return nextHopAddress
	 */
	public Address getNextHopAddress() {
		return this.nextHopAddress;
	}
	
	/**
	 * Returns hopCount.
	 * @return hopCount
	 */
	public int getHopCount() {
		return this.hopCount;
	}
	
	/**
	 * Returns timestamp.
	 * @return timestamp
	 */
	public int getTimestamp() {
		return this.timestamp;
	}
	
	/**
	 * Sets nextHopAddress.
	 * @param nextHopAddress
	 */
	public void setNextHopAddress(Address nextHopAddress) {
		this.nextHopAddress = nextHopAddress;
	}
	
	/**
	 * Sets hopCount.
	 * @param hopCount
	 * @throws IllegalArgumentException if hopCount is invalid (negative)
	 */
	public void setHopCount(int hopCount) throws IllegalArgumentException {
		if(hopCount < 0) {
			throw new IllegalArgumentException("hopCount invalid argument.");
		}
		this.hopCount = hopCount;
	}
	
	/**
	 * Sets timestamp.
	 * @param timestamp
	 */
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Returns true iff two next-hop entries contain the same information
	 * @param other
	 * @return
	 */
	@Override
	public boolean equals(Object other) {
		if(other == null) {
			return false;
		}

		if (other == this) {
            return true;
        }
        
        if(!(other instanceof NextHopEntry)) {
        	return false;
        }
        
        NextHopEntry compareTo = (NextHopEntry) other;
		
	    // Addresses are compared by reference and the timestamp is ignored, so two equal-valued
	    // addresses held in different objects do not match.
	    if((this.getHopCount() == compareTo.getHopCount() && this.getNextHopAddress() == compareTo.getNextHopAddress())) {
	    	return true;
	    }
	    else {
	    	return false;
	    }
	}

	/**
	 * Returns true iff this next-hop is better than nhe.
	 * The criteria to consider is the following:
	 * 	- lower hop count (better), or
	 * 	- same hop count and more recent timestamp (better)
	 * @param nhe - Next-hop entry to compare to.
	 * @return
	 */
	public boolean isBetterThan(NextHopEntry nhe) {
		if(this.getHopCount() < nhe.getHopCount()) {
			return true;
		}
		else if(this.getHopCount() > nhe.getHopCount()) {
			return false;
		}
		else { //equal
			// On a hop-count tie the newer timestamp wins. Equal timestamps are not counted as
			// better.
			return (nhe.getTimestamp() < this.getTimestamp());
		}
	}
	
	/**
	 * Returns true iff the Entry is valid.
	 * Entries with hop count 0, and the broadcast fallback, are always valid; for neighbours (hop count 1) and
	 * non-neighbours the timestamp must be recent enough.
	 * @return true iff entry validation is ok
	 */
	public boolean isValid() {
		// Hop count 0 marks the node's own route and the broadcast route, and Integer.MAX_VALUE the
		// broadcast fallback of every line: these never expire.
		if(this.hopCount == 0 || this.hopCount == Integer.MAX_VALUE) {
			return true;
		}
		else if (this.hopCount == 1) {
			// The limit is inclusive. For example, an entry refreshed 35 seconds ago is still
			// valid, but one refreshed 36 seconds ago is not.
			return (Util.getTimestampDifference(Util.getCurrentTimestamp(), this.timestamp)
				<= AndroidRoutingTable.HELLO_TIMESTAMP_VALIDATION);
		}
		else if (this.hopCount > 1) {
			return (Util.getTimestampDifference(Util.getCurrentTimestamp(), this.timestamp)
				<= AndroidRoutingTable.TC_TIMESTAMP_VALIDATION);
		}
		else {
			// There's a problem. This entry is invalidated.
			return false;
		}
	}

}
