/*
 * Declares the routing operations: adding and removing routes by destination and next hop,
 * next-hop lookup, choosing an output interface per packet, validating and processing routing
 * packets, and switching GSM availability on or off.
 */
package G5.Routing;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.OutputInterface;
import G5.BusinessLogic.Packet;

public interface RoutingTable {

    void addRoute(Address destAddress, Address nextHopAddress, int hopCount);

    void removeRoute(Address destAddress, Address nextHopAddress);

    Address getNextHopAddress(Address destAddress);

    OutputInterface getOutputInterface(Packet tmpPacket);

    boolean validatePacket(Packet packet);

    void processRoutingPacket(Packet packet);

    void setGSMOnState(boolean state);
    
}
