/*
 * Lets a cursor's rows be sent wherever a Parcelable is accepted. writeToParcel flattens the
 * current rows and the Parcel constructor rebuilds them as a MatrixCursor, so both must write and
 * read the same fields in the same order.
 */
package net.lantalix.priceeye.obj;

import android.database.MatrixCursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A cursor whose rows travel in a Parcel: the column names, the row count, then every value as
 * text, row by row.
 */
public class ParcelableCursor extends MatrixCursor implements Parcelable {

    public static final Parcelable.Creator<ParcelableCursor> CREATOR = new ParcelableCursorCreator();

    // --------------------------------------------------------
    public ParcelableCursor(Parcel in) {
        // The column names must come first, because MatrixCursor needs them before any row is
        // added.
        super(in.createStringArray());
        int rows = in.readInt();
        for (int row = 0; row < rows; row++) {
            // Every value comes back as a String, so the typed getters parse text from here on.
            addRow(in.createStringArray());
        }
    }

    // --------------------------------------------------------
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    // --------------------------------------------------------
    @Override
    public void writeToParcel(Parcel out, int flags) {
        String[] columns = getColumnNames();
        out.writeStringArray(columns);
        out.writeInt(getCount());
        for (int row = 0; row < getCount(); row++) {
            // Writing moves the cursor, leaving it on the last row when there is one.
            moveToPosition(row);
            String[] values = new String[columns.length];
            for (int column = 0; column < columns.length; column++) {
                // getString turns each cell to text; for example, a long 42 is written as "42".
                values[column] = getString(column);
            }
            out.writeStringArray(values);
        }
    }
}
