package G5.Routing;

import G5.BusinessLogic.Address;
import G5.Util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

class RoutingTableLine {

    private Address destAddress;
    private List<NextHopEntry> nextHopList = new ArrayList<NextHopEntry>();

    /**
     * Every line starts with a broadcast next hop at Integer.MAX_VALUE hops, so it sorts last and
     * is used only when no other entry is left.
     */
    private RoutingTableLine(Address destAddress)
            throws IllegalArgumentException {
        this.destAddress = destAddress;

        //add broadcast route
        addEntry(Address.BROADCAST_ADDRESS, Integer.MAX_VALUE, Util.getCurrentTimestamp());
    }

    public RoutingTableLine(Address destAddress, Address nextHopAddress, int hopCount, int timestamp)
            throws IllegalArgumentException {
        this(destAddress);
        addEntry(nextHopAddress, hopCount, timestamp);
    }

    public Address getDestAddress() {
        return destAddress;
    }

    /**
     * Returns the next-hop address with the lowest hop-distance to destination.
     *
     * @return The next-hop address with the lowest hop-distance.
     */
    public Address getNextHopAddress() throws NoSuchElementException {
        try {
            /*
             List is sorted, so best entry (lowest hop-dist) is always at position 0
             */
            NextHopEntry nextHopEntry = nextHopList.get(0);

            // validateNextHopEntry removes the entry when it is expired, so the recursion always
            // works on a shorter list.
            if (validateNextHopEntry(nextHopEntry)) {
                return nextHopEntry.getNextHopAddress();
            } else {
                //try again
                return getNextHopAddress();
            }
        } catch (NoSuchElementException | IndexOutOfBoundsException e) {
            throw new NoSuchElementException("The next-hop entry was not found in the list.");
        }
    }

    /**
     * Returns the hop-distance of the next-hop corresponding to the given
     * next-hop address.
     *
     * @param nextHopAddress The address identifying the next-hop.
     * @return The hop-distance of the next-hop corresponding to the given
     * next-hop address.
     */
    public int getHopCount(Address nextHopAddress) throws NoSuchElementException {
        try {
            int index = getNextHopListIndex(nextHopAddress);
            NextHopEntry nextHopEntry = nextHopList.get(index);

            if (validateNextHopEntry(nextHopEntry)) {
                return nextHopEntry.getHopCount();
            } else {
                //try again
                return getHopCount(nextHopAddress);
            }
        } catch (NoSuchElementException | IndexOutOfBoundsException e) {
            throw new NoSuchElementException("The next-hop entry was not found in the list.");
        }
    }

    /**
     * Entries are appended and then moved into place, so the list stays ordered best first. Adding
     * the same next hop twice gives two entries.
     */
    public synchronized void addEntry(Address nextHopAddress, int hopCount, int timestamp) {
        NextHopEntry nheNew = new NextHopEntry(nextHopAddress, hopCount, timestamp);

        nextHopList.add(nheNew);
        // sort only places the last element, so it relies on the list being already sorted before
        // the add.
        sort();
    }

    /**
     * Only the first entry with that next-hop address is removed.
     */
    public synchronized void removeEntry(Address nextHopAddress)
            throws IllegalArgumentException {
        try {
            //get next hop position in list and remove it
            int index = getNextHopListIndex(nextHopAddress);
            nextHopList.remove(index);
        } catch (NoSuchElementException e) {
            //trying to remove non-existing line
            throw new IllegalArgumentException("Trying to remove non-existing line");
        }
    }

    /**
     * Updates the timestamp of all entries of this line.
     *
     * @param timestamp The current timestamp.
     */
    public synchronized void updateTimestamp(Address nextHop, int timestamp) {
        for (NextHopEntry nhe : nextHopList) {
            nhe.setTimestamp(timestamp);
        }
    }

    public synchronized void clearInvalidEntries() {
        // iterate over a copy, as invalid entries are removed from the list
        for (NextHopEntry nhe : new ArrayList<NextHopEntry>(nextHopList)) {
            validateNextHopEntry(nhe);
        }
    }

    /**
     * Checks whether the given next-hop entry is valid (i.e., its timestamp
     * hasn't expired), considering the current timestamp. If the next-hop entry
     * isn't valid, it will be removed.
     *
     * @param nextHopEntry The next-hop entry to be validated.
     * @return True if the timestamp of the next-hop entry is valid, false
     * otherwise.
     * @throws NoSuchElementException If the next-hop entry isn't found in the
     * list.
     */
    private synchronized boolean validateNextHopEntry(NextHopEntry nextHopEntry)
            throws NoSuchElementException {
        try {
            int index = getNextHopListIndex(nextHopEntry.getNextHopAddress());
            NextHopEntry nhe = nextHopList.get(index);

            if (nhe.isValid()) {
                return true;
            } else {
                //remove entry from list (don't remove line, as may have been found
                // by invalid path, but the destination may still be reachable
                // by another link, i.e. it may have more entries)
                removeEntry(nhe.getNextHopAddress());
                return false;
            }
        } catch (IllegalArgumentException e) {
            throw new NoSuchElementException("The next-hop entry was not found in the list.");
        }
    }

    /**
     * Returns the index of the given next-hop address. If no next-hop addresses
     * exists, an exception is thrown.
     *
     * @param nextHopAddress The next-hop address.
     * @return The index of the given next-hop address.
     * @throws NoSuchElementException If no next-hop address equals the input
     * one.
     */
    private synchronized int getNextHopListIndex(Address nextHopAddress)
            throws NoSuchElementException {
        for (int i = 0; i < nextHopList.size(); i++) {
            if (nextHopList.get(i).getNextHopAddress().equals(nextHopAddress)) {
                return i;
            }
        }
        throw new NoSuchElementException("There isn't a next-hop entry containing the given next-hop address");
    }

    /**
     * Returns the next-hop entry with the lowest hop-distance to destination.
     *
     * @return The next-hop entry with the lowest hop-distance.
     * @throws NoSuchElementException If the next-hop list is empty.
     */
    public synchronized NextHopEntry getNextHopEntry() throws NoSuchElementException {
        /*
         List is sorted, so best entry (lowest hop-dist) is always at position 0
         */
        NextHopEntry nhe = nextHopList.get(0);

        if (validateNextHopEntry(nhe)) {
            return nhe;
        } else {
            //try again
            return getNextHopEntry();
        }
    }

    /**
     * Sort the next-hop list. The best next-hop should be kept on the head of
     * the list.
     */
    private synchronized void sort() {
        int i = nextHopList.size() - 1;
        NextHopEntry aux = nextHopList.get(i);
        int j;

        for (j = i; j > 0 && aux.isBetterThan(nextHopList.get(j - 1)); j--) {
            nextHopList.set(j, nextHopList.get(j - 1));
        }

        nextHopList.set(j, aux);
    }
}
