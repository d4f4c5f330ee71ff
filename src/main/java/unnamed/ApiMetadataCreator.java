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
        Object[] fields = ParcelCreator.readFields(parcel, ComplianceOptions.CREATOR, null);
        Integer enabled = (Integer) fields[1];
        return new ApiMetadata((ComplianceOptions) fields[0], enabled != null && enabled.intValue() != 0);
    }

    @Override
    public ApiMetadata[] newArray(int size) {
        return new ApiMetadata[size];
    }
}
