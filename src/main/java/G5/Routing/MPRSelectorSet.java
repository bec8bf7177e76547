package G5.Routing;

import G5.BusinessLogic.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * List-backed set. add ignores duplicates, and remove throws on an address that is not present.
 */
class MPRSelectorSet {

	private List<Address> mprSelectorSet = new ArrayList<Address>();
	
	public MPRSelectorSet() {
		
	}

	/**
	 * Returns a list of Addresses corresponding to the nodes that have chosen us as MPR.
	 * @return list of MPR selectors
	 */
	public synchronized Address[] getMPRSelectorSet() {
		return this.mprSelectorSet.toArray(new Address[this.mprSelectorSet.size()]);
	}
	
	public synchronized boolean contains(Address address) {
		return this.mprSelectorSet.contains(address);
	}
	
	public synchronized void add(Address address) {
		if(!this.contains(address)) {
			this.mprSelectorSet.add(address);
		}
	}
	
	public synchronized void remove(Address address) {
		if(this.contains(address)) {
			this.mprSelectorSet.remove(address);
		}
		else {
			throw new IllegalArgumentException("Trying to remove non-existent address.");
		}
	}

	public synchronized boolean isEmpty() {
		return this.mprSelectorSet.isEmpty();
	}

}
