package G5.BusinessLogic;

/**
 * Types of packets that will be sent in the messages
 */
public enum PacketType {
    /**
     * The ordinal is the wire value, so reordering changes the encoding.
     */
    DATA_NORMAL,
    DATA_PRIORITY,
    ROUTING
}
