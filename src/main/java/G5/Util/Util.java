package G5.Util;

import java.util.Arrays;

/**
 * Byte, bit-field, array and timestamp helpers used by the protocol's classes.
 */
public class Util {

    public static int byteToInt(byte b) {
        // Masks off the sign extension, giving 0 to 255; (byte) -1 gives 255.
        return b & 0xFF;
    }

    // Keeps the low 8 bits, so -1 becomes 0xFF
    public static byte unsignedIntToByte(int i) {
        return (byte) i;
    }

    public static int getMaxSizeFromBitLength(int bitLength) {
        // A mask of bitLength one bits, e.g. 3 gives 7. Only meaningful for bitLength 0 to 31,
        // since Java takes an int shift count mod 32.
        return (1 << bitLength) - 1;
    }

    // Value of the bitLength bits of b that start at bit 'shift'
    public static int getBitsValue(byte b, int bitLength, int shift) {
        // E.g. b = 0xB4, bitLength 3, shift 2: 180 >> 2 = 45, and 45 & 7 = 5.
        return (byteToInt(b) >> shift) & getMaxSizeFromBitLength(bitLength);
    }

    // The value placed in a field of bitLength bits that starts at bit 'shift'
    public static byte calcBitsValue(int value, int bitLength, int shift) {
        // The value is masked before the shift, so the field never spills over. E.g. 9, 3, 4 gives
        // (9 & 7) << 4 = 0x10.
        return (byte) ((value & getMaxSizeFromBitLength(bitLength)) << shift);
    }

    public static byte[] byteArrayCat(byte[]... arrays) {
        byte[] result = new byte[0];
        for (byte[] array : arrays) {
            int length = result.length;
            result = Arrays.copyOf(result, length + array.length);
            System.arraycopy(array, 0, result, length, array.length);
        }
        return result;
    }

    // In seconds
    public static int getCurrentTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static int getTimestampDifference(int now, int earlier) {
        return now - earlier;
    }

    public static byte[] getSubarray(byte[] array, int from) {
        // An empty array gives to = -1 and so an empty result.
        return getSubarray(array, from, array.length - 1);
    }

    // 'to' is included; a range that passes the end of the array throws
    public static byte[] getSubarray(byte[] array, int from, int to) throws IndexOutOfBoundsException {
        if (to >= array.length)
            throw new IndexOutOfBoundsException("Subarray passes the end of the array");
        // The + 1 turns the inclusive 'to' into copyOfRange's exclusive end. to = from - 1 gives
        // an empty array.
        return Arrays.copyOfRange(array, from, to + 1);
    }
}
