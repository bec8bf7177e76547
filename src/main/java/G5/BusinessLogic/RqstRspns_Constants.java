package G5.BusinessLogic;

/**
 * Constants especifically used for requests and responses inter application should be added here
 */
public class RqstRspns_Constants {

	// Requests
	public static final byte RQSTACTION_APP_PACKET_RECEIVED = (byte)0;
	public static final byte RQSTACTION_PRO_SEND_PACKET = (byte)17;
	public static final byte RQSTACTION_PRO_UNPACK_MSG = (byte)34;
	public static final byte RQSTACTION_APP_GSM_CHANGE = (byte)51;
    public static final byte RQSTACTION_APP_SOCKET_LOST = (byte)68;
    public static final byte RQSTACTION_APP_PACK_MSG = (byte)85;

    // Only 1 byte, as it is the only one
    public static final byte RQSTSPEC_ANDR_GSM = (byte)0;
    /**
     * Values 0 and 17 recur across groups, so a byte's meaning depends on the field it was read
     * from.
     */
    public static final byte RQSTSPEC_ANDR_RADIO = (byte)17;
    // Request specifications
    public static final byte RQSTSPEC_ANDR_GSM_GAINED = (byte)0;
    public static final byte RQSTSPEC_ANDR_GSM_LOST = (byte)17;
    // Response specs
    public static final byte RSPNSPEC_GSM_LOST = (byte)255;
    public static final byte RSPNSPEC_SOCKET_LOST = (byte)238;

	public static final byte RSPN_GEN_ERROR = (byte)221;
	
	public static final byte RSPNACTION_APP_OK = (byte)0;
 
	
	public static final byte RQST_NULL = (byte)0;
}
