package G5.Routing;

import G5.BusinessLogic.Address;
import G5.Util.Util;

import java.util.HashMap;

/**
 * Remembers when each destination last appeared in a TC, so repeated advertisements within the
 * validation window are ignored.
 */
class DetectDuplicates_TCRoute {
	
	/**
	 * Singleton pattern, static reference to the instance of the class.
	 */
	private static DetectDuplicates_TCRoute instance = null;

	/**
	 * Stores destAddress and timestamp
	 */
	private HashMap<Address, Integer> hashMap = new HashMap<Address, Integer>();
	
	/**
	 * Private constructor (singleton).
	 */
	private DetectDuplicates_TCRoute() {
		
	}
	
	/**
	 * Returns an instance of this class (singleton).
	 * @return
	 */
	public synchronized static DetectDuplicates_TCRoute getInstance() {
        if (DetectDuplicates_TCRoute.instance == null) {
        	DetectDuplicates_TCRoute.instance = new DetectDuplicates_TCRoute();
        }
        return DetectDuplicates_TCRoute.instance;
	}
	
	/**
	 * Checks with the hashmap if the destAddress is new or not.
	 * @param destAddress
	 * @return true iff the destination address is duplicate.
	 */
	public synchronized boolean checkTCRoute(Address destAddress) {
		// A first sighting, or one older than the window, is recorded as new and restarts the
		// window from now.
		int timestamp = Util.getCurrentTimestamp();
		
		if(!this.hashMap.containsKey(destAddress)) {
			this.hashMap.put(destAddress, timestamp);
			return false;
		}
		
		final int timestampOld = this.hashMap.get(destAddress);
		// The window shares its length with route expiry, HELLO_PERIOD + 5 = 35 seconds.
		if(Util.getTimestampDifference(timestamp, timestampOld) < AndroidRoutingTable.TC_TIMESTAMP_VALIDATION) {
			return true;
		}
		
		this.hashMap.replace(destAddress, timestamp);
		return false;
	}
	
	/**
	 * Inserts a new TC entry.
	 * @param destAddress
	 */
	public synchronized void insertTCRoute(Address destAddress) {
		// Stamps the destination as just advertised by this node, so incoming TCs about it are
		// treated as duplicates for the next window.
		int timestamp = Util.getCurrentTimestamp();
		
		if(this.hashMap.containsKey(destAddress)) {
			this.hashMap.replace(destAddress, timestamp);
		}
		else {
			this.hashMap.put(destAddress, timestamp);
		}
	}
	
}
