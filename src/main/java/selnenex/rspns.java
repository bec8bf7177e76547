package selnenex;

import java.io.Serializable;

public class rspns implements Serializable {
    public final byte id;

    public rspns(byte rspnsID){
        this.id = rspnsID;
    }

    public rspns(int rspnsID){
        // Only the low 8 bits are kept, so 200 becomes -56 and 256 becomes 0.
        this.id = (byte) rspnsID;
    }

    /**
     * Copies the fields of a rspns passed as an Object.
     * @param response Object holding a rspns
     */
    public rspns(Object response){
        // Any non-rspns argument throws ClassCastException.
        rspns rspnsAdapter = (rspns) response;

        this.id = rspnsAdapter.id;
    }
}
