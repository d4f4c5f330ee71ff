/*
 * The response half of a CredentialResult. It holds no data of its own.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class CredentialResponse extends ParcelableBase {
    public static final Parcelable.Creator<CredentialResponse> CREATOR = new ParcelCreator(12);

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
