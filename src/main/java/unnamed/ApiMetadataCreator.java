/*
 * Reads back what ApiMetadata.writeToParcel writes: the leading int (when present) and the object
 * with ComplianceOptions as field 1 and the flag as field 2. Unknown fields are skipped.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ApiMetadataCreator implements Parcelable.Creator<ApiMetadata> {
    public static final ApiMetadataCreator INSTANCE = new ApiMetadataCreator();

    @Override
    public ApiMetadata createFromParcel(Parcel parcel) {
        int start = parcel.dataPosition();
        if (parcel.readInt() != -204102970) {
            parcel.setDataPosition(start);
        }
        ComplianceOptions options = null;
        boolean enabled = false;
        int end = ParcelWriter.readObjectEnd(parcel);
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int size = ParcelWriter.readSize(parcel, header);
            int fieldStart = parcel.dataPosition();
            if ((header & 0xFFFF) == 1) {
                options = ComplianceOptions.CREATOR.createFromParcel(parcel);
            } else if ((header & 0xFFFF) == 2) {
                enabled = parcel.readInt() != 0;
            }
            parcel.setDataPosition(fieldStart + size);
        }
        parcel.setDataPosition(end);
        return new ApiMetadata(options, enabled);
    }

    @Override
    public ApiMetadata[] newArray(int size) {
        return new ApiMetadata[size];
    }
}
