/*
 * A single holder, created on the first call to the parameterised getInstance, for the streams,
 * queues and node identity that other classes read directly from its final fields. Later calls
 * with arguments ignore them and return the first instance. The no-argument getInstance returns
 * null until that first call, so the parameterised call must come before any component reads these
 * fields.
 */
package G5.SharedSingletons;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the socket streams, queues and node data shared between the
 * components.
 */
public class Shared {

    private static Shared instance = null;
    /**
     * App streams: requests are read and responses written.
     */
    public final ObjectInputStream socketAppReq;
    public final ObjectOutputStream socketAppResp;
    /**
     * Pro streams: requests are written and responses read, the pair Sender uses.
     */
    public final ObjectOutputStream socketProReq;
    public final ObjectInputStream socketProResp;
    /**
     * Receiver-to-processing queues, split by priority. PacketACK also offers retransmitted
     * packets into these.
     */
    public final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Priority,
            queueReceiverProcessing_Normal;
    /**
     * Processing-to-sender queues, one per output path, drained by Sender.
     */
    public final ConcurrentLinkedQueue<PacketFragments> queueProcessingSender_HMI;
    public final ConcurrentLinkedQueue<Packet> queueProcessingSender_GSM,
            queueProcessingSender_Radio;
    public final Address nodeAddress;
    public final NodeType nodeType;

    private Shared(ObjectInputStream socketAppReq,
            ObjectOutputStream socketAppResp,
            ObjectOutputStream socketProReq,
            ObjectInputStream socketProResp,
            ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Priority,
            ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Normal,
            ConcurrentLinkedQueue<PacketFragments> queueProcessingSender_HMI,
            ConcurrentLinkedQueue<Packet> queueProcessingSender_GSM,
            ConcurrentLinkedQueue<Packet> queueProcessingSender_Radio,
            Address nodeAddress,
            NodeType nodeType) {
        this.socketAppReq = socketAppReq;
        this.socketAppResp = socketAppResp;
        this.socketProReq = socketProReq;
        this.socketProResp = socketProResp;
        this.queueReceiverProcessing_Priority = queueReceiverProcessing_Priority;
        this.queueReceiverProcessing_Normal = queueReceiverProcessing_Normal;
        this.queueProcessingSender_HMI = queueProcessingSender_HMI;
        this.queueProcessingSender_GSM = queueProcessingSender_GSM;
        this.queueProcessingSender_Radio = queueProcessingSender_Radio;
        this.nodeAddress = nodeAddress;
        this.nodeType = nodeType;
    }

    /**
     * Returns null until the parameterised overload has created the instance.
     */
    public static synchronized Shared getInstance() {
        return instance;
    }

    /**
     * Only the first call's arguments are used. Later calls return the existing instance
     * unchanged.
     */
    public static synchronized Shared getInstance(ObjectInputStream socketAppReq,
            ObjectOutputStream socketAppResp,
            ObjectOutputStream socketProReq,
            ObjectInputStream socketProResp,
            ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Priority,
            ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Normal,
            ConcurrentLinkedQueue<PacketFragments> queueProcessingSender_HMI,
            ConcurrentLinkedQueue<Packet> queueProcessingSender_GSM,
            ConcurrentLinkedQueue<Packet> queueProcessingSender_Radio,
            Address nodeAddress,
            NodeType nodeType) {
        if (instance == null) {
            instance = new Shared(socketAppReq, socketAppResp, socketProReq,
                    socketProResp, queueReceiverProcessing_Priority,
                    queueReceiverProcessing_Normal, queueProcessingSender_HMI,
                    queueProcessingSender_GSM, queueProcessingSender_Radio,
                    nodeAddress,
                    nodeType);
        }
        return instance;
    }

}
