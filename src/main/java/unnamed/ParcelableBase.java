/*
 * Base of the header-wrapped parcelables; none of them carries file descriptors.
 */
package unnamed;

import android.os.Parcelable;

public abstract class ParcelableBase implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
