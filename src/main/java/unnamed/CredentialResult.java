/*
 * Parcelable result holding a PendingIntent, a CredentialResponse, or both; construction never
 * completes when both are null. writeToParcel stores the two as fields 1 and 2 inside an object
 * bracketed by ParcelWriter, and CREATOR comes from ParcelCreator.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public final class CredentialResult extends ParcelableBase {
    public final PendingIntent pendingIntent;
    public final CredentialResponse credentialResponse;

    public static final Parcelable.Creator<CredentialResult> CREATOR = new ParcelCreator(10);

    public CredentialResult(PendingIntent pendingIntent,
            CredentialResponse credentialResponse) {

        this.pendingIntent = pendingIntent;
        this.credentialResponse = credentialResponse;
        // If ErrorUtils.fail returns, throw null raises a NullPointerException, so no instance
        // with both fields null is ever created.
        if (pendingIntent == null && credentialResponse == null) {
            ErrorUtils.fail("pendingIntent or createCredentialResponse must be specified.");
            throw null;
        }
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        
        // The position returned by beginObject must be handed to finishObject to close the object;
        // the field numbers 1 and 2 must stay in step with whatever reads this parcel.
        int dataPosition = ParcelWriter.beginObject(dest, 20293);
        ParcelWriter.writeParcelable(dest, 1, this.pendingIntent, flags);
        ParcelWriter.writeParcelable(dest, 2, this.credentialResponse, flags);
        ParcelWriter.finishObject(dest, dataPosition);
    }
}
