/*
 * Parcelable metadata holding optional ComplianceOptions and an enabled flag; DEFAULT has null
 * options and false. When written, it puts a fixed int before a header-wrapped object, unless
 * skipWriting is set.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class ApiMetadata extends ParcelableBase {
    public static final Parcelable.Creator<ApiMetadata> CREATOR = ApiMetadataCreator.INSTANCE;
    public static final ApiMetadata DEFAULT;
    public boolean skipWriting;
    public final ComplianceOptions complianceOptions;
    public final boolean enabled;

    static {
        ApiMetadata apiMetadata = new ApiMetadata(null, false);
        apiMetadata.skipWriting = false;
        DEFAULT = apiMetadata;
    }

    public ApiMetadata(ComplianceOptions complianceOptions, boolean enabled) {
        this.complianceOptions = complianceOptions;
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ApiMetadata) {
            ApiMetadata apiMetadata = (ApiMetadata) obj;
            // skipWriting counts toward equality and hashing, yet toString shows only
            // complianceOptions.
            if (LanguageUtils.isEqual(this.complianceOptions, apiMetadata.complianceOptions) && this.skipWriting == apiMetadata.skipWriting && this.enabled == apiMetadata.enabled) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.complianceOptions, this.skipWriting, this.enabled});
    }

    @Override
    public final String toString() {
        String options = String.valueOf(this.complianceOptions);
        return new StringBuilder(options.length() + 31).append("ApiMetadata(complianceOptions=").append(options).append(")").toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        if (this.skipWriting) {
            // Take back the 4-byte int written just before this object.
            parcel.setDataPosition(parcel.dataPosition() - 4);
            parcel.setDataSize(parcel.dataSize() - 4);
            return;
        }
        parcel.writeInt(-204102970);
        int beginObjectHeader = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeParcelable(parcel, 1, this.complianceOptions, flags);
        // Field 2 is declared as 4 bytes and holds the flag as 1 or 0.
        ParcelWriter.writeFieldHeader(parcel, 2, 4);
        parcel.writeInt(this.enabled ? 1 : 0);
        // Closes the header, using the start position that beginObject returned.
        ParcelWriter.finishObject(parcel, beginObjectHeader);
    }
}
