/*
 * The header-wrapped parcel format. Every field starts with an int header: the field id in the
 * low 16 bits and the size in bytes in the high 16, or 0xFFFF there and the size in the next int.
 * An object is a field whose id is 20293 and whose size covers all its fields; a Parcelable field
 * holds that value's own writeToParcel output, and a null one is left out.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelWriter {

    /** Opens an object; returns the position that finishObject needs. */
    public static int beginObject(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /** Fills in the size of the object or field opened at start. */
    public static void finishObject(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
        if (value == null) {
            return;
        }
        int start = beginObject(parcel, id);
        value.writeToParcel(parcel, flags);
        finishObject(parcel, start);
    }

    public static void writeFieldHeader(Parcel parcel, int id, int size) {
        if (size < 0xFFFF) {
            parcel.writeInt(size << 16 | id);
        } else {
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        }
    }

    /** Reads a field header's size; the parcel is left at the field's first byte. */
    public static int readSize(Parcel parcel, int header) {
        return (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
    }

    /** Reads an object header and returns the position where the object ends. */
    public static int readObjectEnd(Parcel parcel) {
        int header = parcel.readInt();
        if ((header & 0xFFFF) != 20293) {
            throw new IllegalArgumentException("Expected object header, got 0x" + Integer.toHexString(header));
        }
        int size = readSize(parcel, header);
        return parcel.dataPosition() + size;
    }
}
