package G5.BusinessLogic;

import G5.Util.Util;

import java.io.Serializable;

/**
 * A node address held as one byte. Both equals and hashCode use only that byte.
 */
public class Address implements Serializable {
    public static final Address NULL_ADDRESS = new Address(0);
    public static final Address BACKEND_ADDRESS = new Address(1);
    public static final Address BROADCAST_ADDRESS = new Address(0xFF);
    public static final int TOTAL_NUMBER_ADDRESS = 256;

    private byte address;

    public Address(byte address) throws IllegalArgumentException {
        setAddress(address);
    }

    public Address(int address) throws IllegalArgumentException {
        setAddress(address);
    }

    public byte getAddress() {
        return address;
    }

    public int getAddress_Int() {
        return Util.byteToInt(address);
    }

    public void setAddress(byte i) throws IllegalArgumentException {
        if (!validAddress(i))
            throw new IllegalArgumentException("Invalid address value");
        address = i;
    }

    public void setAddress(int i) throws IllegalArgumentException {
        setAddress(Util.unsignedIntToByte(i));
    }

    /**
     * Copies the byte rather than keeping the reference, so passing a shared constant such as
     * NULL_ADDRESS never aliases it. A null argument throws.
     */
    public void setAddress(Address address) throws IllegalArgumentException {
        if (address == null)
            throw new IllegalArgumentException("Invalid address object reference");
        this.address = address.getAddress();
    }

    static public boolean validAddress(int i) {
        return i >= 0 && i <= 255;
    }

    static public boolean validAddress(byte b) {
        return validAddress(Util.byteToInt(b));
    }

    static public boolean validAddress(Address a) {
        return validAddress(a.getAddress_Int());
    }

    /**
     * Compare this Object to another object to see if they are the same
     *
     * @param obj the Object containing the Address to compare to
     * @return a boolean value
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) // null object is not an Address object
            return false;
        if (obj == this) // same object
            return true;
        if (!(obj instanceof Address)) // not an Address object
            return false;

        // two different objects should be checked how its attributes values
        Address compareTo = (Address) obj;
        if (this.getAddress() == compareTo.getAddress())
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Equal addresses have the same byte, so hashing its int value stays consistent with
        // equals.
        return this.getAddress_Int();
    }
}
