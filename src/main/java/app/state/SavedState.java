/*
 * Base for saved view state that may wrap a parent state, with EMPTY_STATE marking that there is
 * none. The Parcelable constructor rejects null and turns EMPTY_STATE into a null superState. The
 * Parcel constructor turns a null read back into EMPTY_STATE. CREATOR only rebuilds the marker
 * itself.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class SavedState implements Parcelable {
    public static final EmptyState EMPTY_STATE = new EmptyState();
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
            // EMPTY_STATE writes a null superState, so reading it back gives null and returns the
            // same singleton; any non-null parent state here throws.
            if (parcel.readParcelable(classLoader) != null) {
                throw new IllegalStateException("superState must be null");
            }
            return EMPTY_STATE;
        }

        @Override
        public SavedState createFromParcel(Parcel parcel) {
            return createFromParcel(parcel, null);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };
    public final Parcelable superState;

    public SavedState() {
        this.superState = null;
    }

    public SavedState(Parcel parcel, ClassLoader classLoader) {
        Parcelable readParcelable = parcel.readParcelable(classLoader);
        this.superState = readParcelable == null ? EMPTY_STATE : readParcelable;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // A null superState, as EMPTY_STATE holds, is written as a null entry.
        parcel.writeParcelable(this.superState, flags);
    }

    public SavedState(Parcelable parcelable) {
        if (parcelable == null) {
            throw new IllegalArgumentException("superState must not be null");
        }
        this.superState = parcelable == EMPTY_STATE ? null : parcelable;
    }

    /** The "no parent state" value. */
    public static final class EmptyState extends SavedState {
    }
}
