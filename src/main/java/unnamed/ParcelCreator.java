/*
 * Reads back a CredentialResult: the object with the PendingIntent as field 1 and the
 * CredentialResponse as field 2. Unknown fields are skipped.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator implements Parcelable.Creator<CredentialResult> {

    public ParcelCreator(int mode) {
    }

    @Override
    public CredentialResult createFromParcel(Parcel parcel) {
        PendingIntent pendingIntent = null;
        CredentialResponse response = null;
        int end = ParcelWriter.readObjectEnd(parcel);
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int size = ParcelWriter.readSize(parcel, header);
            int fieldStart = parcel.dataPosition();
            if ((header & 0xFFFF) == 1) {
                pendingIntent = PendingIntent.CREATOR.createFromParcel(parcel);
            } else if ((header & 0xFFFF) == 2) {
                response = CredentialResponse.CREATOR.createFromParcel(parcel);
            }
            parcel.setDataPosition(fieldStart + size);
        }
        parcel.setDataPosition(end);
        return new CredentialResult(pendingIntent, response);
    }

    @Override
    public CredentialResult[] newArray(int size) {
        return new CredentialResult[size];
    }
}
