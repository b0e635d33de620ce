/*
 * Saves one checked flag on top of the state kept by SavedState. writeToParcel writes it as an int
 * after the superclass data, and CREATOR reads it back in the same order.
 */
package app.button;

import android.os.Parcel;
import android.os.Parcelable;

import app.state.SavedState;

public final class CheckedState extends SavedState {
    /**
     * The ClassLoaderCreator lets the system pass a class loader, and the one-argument variant
     * passes null instead.
     */
    public static final Parcelable.Creator<CheckedState> CREATOR = new Parcelable.ClassLoaderCreator<CheckedState>() {
        @Override
        public CheckedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new CheckedState(parcel, classLoader);
        }

        @Override
        public CheckedState createFromParcel(Parcel parcel) {
            return new CheckedState(parcel, null);
        }

        @Override
        public CheckedState[] newArray(int size) {
            return new CheckedState[size];
        }
    };
    public boolean checked;

    public CheckedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        if (classLoader == null) {
            CheckedState.class.getClassLoader();
        }
        // This must be read after super has consumed its part of the parcel, matching the write
        // order in writeToParcel. Any value other than 1 reads as false.
        this.checked = parcel.readInt() == 1;
    }

    public CheckedState(Parcelable parcelable) {
        super(parcelable);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.checked ? 1 : 0);
    }
}
