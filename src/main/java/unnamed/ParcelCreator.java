/*
 * Reads back a CredentialResult (mode 10), a ComplianceOptions (mode 11) or a CredentialResponse.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Modes 11 and 10 are checked before the fallback, so any other mode value builds and reads back a
 * CredentialResponse.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int mode;

    public ParcelCreator(int mode) {
        this.mode = mode;
    }

    /** Reads fields 1 and 2 of an object (field 2 as an int when second is null); skips others. */
    public static Object[] readFields(Parcel parcel, Parcelable.Creator first, Parcelable.Creator second) {
        // A slot stays null when its field id never appears, so CredentialResult can receive a
        // null PendingIntent or response.
        Object[] fields = new Object[2];
        // Throws IllegalArgumentException unless the first header's id is 20293.
        int end = ParcelWriter.readObjectEnd(parcel);
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int size = ParcelWriter.readSize(parcel, header);
            int fieldStart = parcel.dataPosition();
            // The low 16 bits are the id: header 0x00080001 is field 1 with an 8-byte body.
            if ((header & 0xFFFF) == 1) {
                fields[0] = first.createFromParcel(parcel);
            } else if ((header & 0xFFFF) == 2) {
                fields[1] = second == null ? Integer.valueOf(parcel.readInt()) : second.createFromParcel(parcel);
            }
            // Seeking by the declared size skips unknown ids and any bytes a creator left unread.
            parcel.setDataPosition(fieldStart + size);
        }
        // Leaves the parcel just past this object even when a field's size ran past its end.
        parcel.setDataPosition(end);
        return fields;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        // Modes 11 and the fallback return new objects without reading, so the parcel position is
        // not moved.
        if (mode == 11) {
            return new ComplianceOptions();
        }
        if (mode != 10) {
            return new CredentialResponse();
        }
        Object[] fields = readFields(parcel, PendingIntent.CREATOR, CredentialResponse.CREATOR);
        return new CredentialResult((PendingIntent) fields[0], (CredentialResponse) fields[1]);
    }

    @Override
    public Object[] newArray(int size) {
        if (mode == 11) {
            return new ComplianceOptions[size];
        }
        return mode == 10 ? new CredentialResult[size] : new CredentialResponse[size];
    }
}
