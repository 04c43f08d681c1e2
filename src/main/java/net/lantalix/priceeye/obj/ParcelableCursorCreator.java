package net.lantalix.priceeye.obj;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable.Creator that rebuilds a ParcelableCursor through its Parcel constructor and sizes
 * arrays for Parcel array reads.
 */
class ParcelableCursorCreator implements Parcelable.Creator<ParcelableCursor> {

    @Override
    public ParcelableCursor createFromParcel(Parcel in) {
        return createCursor(in);
    }

    @Override
    public ParcelableCursor[] newArray(int size) {
        return createCursorArray(size);
    }

    // --------------------------------------------------------
    public ParcelableCursor createCursor(Parcel in) {
        return new ParcelableCursor(in);
    }

    // --------------------------------------------------------
    public ParcelableCursor[] createCursorArray(int size) {
        return new ParcelableCursor[size];
    }

}
