package selnenex;

import java.io.Serializable;

/**
 * Fields are final and public, so a request cannot change after construction except through its
 * packet array contents.
 */
public class rqst implements Serializable{
    public final byte id;
    public final byte spec;
    public final boolean priority;
    public final byte[] packet;

    /**
     *  Blank Priority
     *
     * @param rqstID RequestID of the Request
     * @param spec Specification of the Request
     * @param packet Datapacket of the Request
     */
    public rqst(byte rqstID, byte spec, byte[] packet){
        this.id = rqstID;
        this.spec = spec;
        this.packet = packet;
        priority = false;
    }

    /**
     * This is the RequestObject.
     *
     * @param rqstID  RequestID of the Request
     * @param spec    Specification of the Request
     * @param priority Priority of the Request
     * @param packet  Datapacket of the Request
     */
    public rqst(byte rqstID, byte spec, boolean priority, byte[] packet) {
        this.id = rqstID;
        this.spec = spec;
        this.priority = priority;
        this.packet = packet;
    }

    /**
    * This constructs an empty Packet
     */
    public rqst(byte rqstID, byte spec){
        // The packet stays null here, so readers must check for null before using it.
        this(rqstID, spec, false, null);
    }

    /**
     * Copies the fields of a rqst passed as an Object.
     * @param request Object holding a rqst
     */
    public rqst(Object request) {
        // Throws ClassCastException unless the argument is a rqst, and NullPointerException on
        // null when its fields are read.
        rqst rqstAdapter = (rqst) request;

        this.id         = rqstAdapter.id;
        this.spec       = rqstAdapter.spec;
        this.priority   = rqstAdapter.priority;
        // The array is shared with the source, not copied, so changes to either request's packet
        // show in both.
        this.packet     = rqstAdapter.packet;
    }
}
