/*
 * Converts an object to a byte array with Java serialization and back, returning null instead of
 * throwing when conversion fails; exceptions other than NullPointerException are printed to
 * standard output first.
 */
package G5.BusinessLogic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectByteManipulation implements Serializable {
    public static byte[] objectToBytes(Object theObject) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream so = new ObjectOutputStream(bo);
            so.writeObject(theObject);
            so.flush();
            return bo.toByteArray();
        } catch (NullPointerException e) {
            return null;
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
    }

    /**
     * A null array makes the ByteArrayInputStream constructor throw NullPointerException, so null
     * comes back silently; a serialized null also comes back as null, so callers cannot tell the
     * two apart.
     */
    public static Object bytesToObject(byte[] byteArray) {
        try {
            ByteArrayInputStream bi = new ByteArrayInputStream(byteArray);
            ObjectInputStream si = new ObjectInputStream(bi);
            return si.readObject();
        } catch (NullPointerException e) {
            return null;
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
    }
} // end ObjectByteManipulation
