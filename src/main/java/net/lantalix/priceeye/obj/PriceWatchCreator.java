/*
 * Rebuilds PriceWatch objects from a Parcel by delegating to the PriceWatch Parcel constructor,
 * and allocates empty arrays of a requested size; PriceWatch exposes an instance as its CREATOR.
 */
package net.lantalix.priceeye.obj;

import android.os.Parcel;
import android.os.Parcelable;

class PriceWatchCreator implements Parcelable.Creator<PriceWatch> {

    @Override
    public PriceWatch createFromParcel(Parcel in) {
        return createWatch(in);
    }

    @Override
    public PriceWatch[] newArray(int size) {
        return createWatchArray(size);
    }

    // --------------------------------------------------------
    public PriceWatch createWatch(Parcel in) {
        return new PriceWatch(in);
    }

    // --------------------------------------------------------
    public PriceWatch[] createWatchArray(int size) {
        return new PriceWatch[size];
    }

}
