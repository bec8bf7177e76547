/*
 * Maps each destination address to a list of socket IDs, held in a lazily created singleton.
 * Sender reads the first socket for a destination, falls back to the deduplicated set of all open
 * sockets, and removes sockets reported lost. A list left empty by a removal is deleted along with
 * its address.
 */
package G5.SharedSingletons;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.SocketID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SocketIDTable {

    private static SocketIDTable instance = null;
    private ConcurrentHashMap<Address, List<SocketID>> table;

    private SocketIDTable() {
        table = new ConcurrentHashMap<Address, List<SocketID>>();
    }

    public static synchronized SocketIDTable getInstance() {
        if (instance == null) {
            instance = new SocketIDTable();
        }
        return instance;
    }

    /**
     * Either branch stores a fresh one-element list, so adding replaces any socket already
     * registered for the address.
     */
    public synchronized void addSocketID(Address destAddress, SocketID socketID) {
        if (table.containsKey(destAddress)) {
            List<SocketID> updatedList = new ArrayList<SocketID>();
            updatedList.add(socketID);
            table.replace(destAddress, updatedList);
        } else {
            List<SocketID> updatedList = new ArrayList<SocketID>();
            updatedList.add(socketID);
            table.put(destAddress, updatedList);
        }
    }

    /**
     * The key-set iterator of ConcurrentHashMap tolerates removal during iteration, so empty
     * entries can be dropped inside the loop.
     */
    public synchronized void removeSocketID(SocketID socketID) {
        for (Address ad : table.keySet()) {
            List<SocketID> entryList = table.get(ad);
            entryList.remove(socketID);
            if (entryList.isEmpty()) {
                table.remove(ad);
            }
        }
    }

    /**
     * An unknown address makes get return null; the resulting NullPointerException is turned into
     * IllegalArgumentException, which Sender catches to broadcast.
     */
    public synchronized SocketID getSocketID(Address destAddress) throws IllegalArgumentException {
        try {
            return table.get(destAddress).get(0);
        } catch(NullPointerException e) {
            throw new IllegalArgumentException("Address does not exist.");
        }
    }

    /**
     * A socket listed under several addresses appears once in the result.
     */
    public synchronized Collection<SocketID> getOpenSockets() {
        Collection<List<SocketID>> collection = table.values();
        List<SocketID> socketIDList = new ArrayList<SocketID>();
        for (List<SocketID> list : collection) {
            for (SocketID s : list) {
                if (!socketIDList.contains(s)) {
                    socketIDList.add(s);
                }
            }
        }
        return socketIDList;
    }
}
