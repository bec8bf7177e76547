/*
 * Forwards outbound traffic from three shared queues to the processing side. Each execution() call
 * takes at most one item from each queue. Every item becomes a request object written to the
 * shared request stream, and exactly one response object is read back before the next write, so
 * requests and responses pair up strictly in order on that stream pair. HMI items are sent as
 * unpack requests. GSM packets are sent per socket, chosen by node type. Radio packets use the
 * radio spec. A GSM-lost reply switches GSM off in the Routing singleton and sends the packet over
 * radio instead.
 */
package G5.Sender;

import G5.BusinessLogic.MainComponent;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;
import G5.BusinessLogic.RqstRspns_Constants;
import G5.BusinessLogic.SocketID;
import G5.Routing.Routing;
import G5.SharedSingletons.Shared;
import G5.SharedSingletons.SocketIDTable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import selnenex.rqst;
import selnenex.rspns;

public class Sender extends MainComponent {

    /**
     * Paired with socketProResp: each writeObject on this stream is followed by one blocking
     * readObject on the response stream.
     */
    private final ObjectOutputStream socketProReq;
    private final ObjectInputStream socketProResp;
    /**
     * The three queues are the Shared instances, so other components fill the same objects this
     * class drains.
     */
    private final ConcurrentLinkedQueue<PacketFragments> queueProcessingSender_HMI;
    private final ConcurrentLinkedQueue<Packet> queueProcessingSender_GSM;
    private final ConcurrentLinkedQueue<Packet> queueProcessingSender_Radio;
    private final NodeType nodeType;
    /**
     * Only consulted on a BACKEND node, to map a destination address to its socket IDs.
     */
    private final SocketIDTable socketIDTable = SocketIDTable.getInstance();
    private final Routing routing = Routing.getInstance();

    /**
     * Shared must already exist through its parameterised getInstance, because the no-argument
     * form returns null until then and these field reads would fail.
     */
    public Sender() {
        super("Sender");

        Shared shared = Shared.getInstance();
        socketProResp = shared.socketProResp;
        socketProReq = shared.socketProReq;
        queueProcessingSender_HMI = shared.queueProcessingSender_HMI;
        queueProcessingSender_GSM = shared.queueProcessingSender_GSM;
        queueProcessingSender_Radio = shared.queueProcessingSender_Radio;
        nodeType = shared.nodeType;
    }

    @Override
    protected void initialization() {
    }

    @Override
    protected void execution() {

        // Each queue gives up at most one item per call, so a busy queue cannot starve the other
        // two within a call.
        if (!queueProcessingSender_HMI.isEmpty()) {
            sendToHMI(queueProcessingSender_HMI.poll());
        }
        if (!queueProcessingSender_GSM.isEmpty()) {
            sendToGSM(queueProcessingSender_GSM.poll());
        }
        if (!queueProcessingSender_Radio.isEmpty()) {
            // poll returns null on an empty queue; the guard covers the queue being emptied
            // between the isEmpty check and the poll.
            Packet packet = queueProcessingSender_Radio.poll();
            if (packet != null) {
                sendToRadio(packet);
            }
        }
    }

    private void sendToHMI(PacketFragments packetFragments) {
        try {
            byte[] payload = packetFragments.getPayload();
            // The request carries only the reassembled payload, with the unpack action and a null
            // spec.
            socketProReq.writeObject(new rqst(RqstRspns_Constants.RQSTACTION_PRO_UNPACK_MSG, RqstRspns_Constants.RQST_NULL, false, payload));
            rspns response = new rspns(socketProResp.readObject());
            if (response.id != RqstRspns_Constants.RSPNACTION_APP_OK) {
            }
        } catch (IOException | ClassNotFoundException ex) {

        } catch (Exception ex) {
        }
    }

    /**
     * On a backend, the packet goes to the first socket registered for its destination. If that
     * address has no entry, getSocketID throws and the packet goes to every open socket instead.
     * Any other node type sends once on NULL_SOCKET_ID.
     */
    private void sendToGSM(Packet packet) {
        try {
            List<SocketID> socketID = new ArrayList<>();
            boolean packetSentToAllSockets;
            if (nodeType == NodeType.BACKEND) {
                try {
                    socketID.add(socketIDTable.getSocketID(packet.getHeader().getDestinationAddress()));
                    packetSentToAllSockets = false;
                } catch (IllegalArgumentException ex) {
                    socketID.addAll(socketIDTable.getOpenSockets());
                    packetSentToAllSockets = true;
                }
            } else {
                socketID.add(SocketID.NULL_SOCKET_ID);
                packetSentToAllSockets = false;
            }
            for (SocketID s : socketID) {
                // Android nodes always use the GSM spec. Other node types pass the socket ID
                // itself as the spec.
                socketProReq.writeObject(new rqst(
                        RqstRspns_Constants.RQSTACTION_PRO_SEND_PACKET,
                        nodeType == NodeType.ANDROID ? RqstRspns_Constants.RQSTSPEC_ANDR_GSM : s.getSocketID(),
                        false,
                        packet.getFullPacket()));

                rspns response = new rspns(socketProResp.readObject());
                // Response -1 marks GSM as down in routing, and the packet falls back to radio
                // once, with no further GSM send.
                if (response.id == RqstRspns_Constants.RSPNSPEC_GSM_LOST) {
                    routing.setGSMOnState(false);
                    sendToRadio(packet);
                    break;
                } else if (response.id == RqstRspns_Constants.RSPNSPEC_SOCKET_LOST) {
                    // The socket is dropped from the table; an address whose list becomes empty is
                    // removed with it.
                    socketIDTable.removeSocketID(s);

                    // Only a targeted send is retried: the recursive call looks the destination up
                    // again. Example: the destination maps to [s1] and s1 is lost, so its entry
                    // disappears, the lookup throws, and the retry goes to all remaining open
                    // sockets. In broadcast mode the loop simply moves on to the next socket.
                    if (!packetSentToAllSockets) {
                        sendToGSM(packet);
                    }
                } else if (response.id != RqstRspns_Constants.RSPNACTION_APP_OK) {
                }
            }
        } catch (IOException | ClassNotFoundException ex) {
        }
    }

    /**
     * Always a single send. No socket lookup and no retry depend on the reply.
     */
    private void sendToRadio(Packet packet) {
        try {
            // The radio path sends the full packet with the same request type as GSM and the radio
            // spec.
            socketProReq.writeObject(new rqst(
                    RqstRspns_Constants.RQSTACTION_PRO_SEND_PACKET,
                    RqstRspns_Constants.RQSTSPEC_ANDR_RADIO,
                    false,
                    packet.getFullPacket()));

            rspns response = new rspns(socketProResp.readObject());
            if (response.id != RqstRspns_Constants.RSPNACTION_APP_OK) {
            }
        } catch (IOException | ClassNotFoundException ex) {
        }
    }
}
