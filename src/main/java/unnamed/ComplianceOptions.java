/*
 * Compliance options carried by ApiMetadata. It holds no settings of its own, so any two are
 * equal.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ComplianceOptions extends ParcelableBase {
    public static final Parcelable.Creator<ComplianceOptions> CREATOR = new ParcelCreator(11);

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ComplianceOptions;
    }

    @Override
    public int hashCode() {
        return 1;
    }
}
