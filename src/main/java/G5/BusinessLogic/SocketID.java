package G5.BusinessLogic;

/**
 * Identifies connected participant through their socket.
 */
public class SocketID {

    public static final SocketID NULL_SOCKET_ID = new SocketID((byte) 0);
    private byte socketID;

    /**
     * Any byte is accepted, and equality uses only the byte value.
     */
    public SocketID(byte socketID) throws IllegalArgumentException {
        setSocketID(socketID);
    }

    public byte getSocketID() {
        return this.socketID;
    }

    public void setSocketID(byte ID) {
        this.socketID = ID;
    }

    /**
     * Copies the byte, not the reference. A null argument throws NullPointerException.
     */
    public void setSocketID(SocketID socketID) {
        this.setSocketID(socketID.getSocketID());
    }

    /**
     * Compare this Object to another object to see if they are the same
     *
     * @param obj the Object containing the SocketID to compare to
     * @return a boolean value
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) // null object is not a SocketID object
            return false;
        if (obj == this) // same object
            return true;
        if (!(obj instanceof SocketID)) // not a SocketID object
            return false;

        // two different objects should be checked how its attributes values
        SocketID compareTo = (SocketID) obj;
        if (this.getSocketID() == compareTo.getSocketID())
            return true;
        return false;
    }
}
