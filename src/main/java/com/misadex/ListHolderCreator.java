/*
 * Rebuilds a zzoq from a Parcel. It reads the object header to get the end offset, then walks
 * field headers until that offset, keeping the list found in field 1 and skipping other fields.
 */
package com.misadex;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.measurement.internal.zzom;
import com.google.android.gms.measurement.internal.zzoq;

import java.util.ArrayList;

public final class ListHolderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // Stays null if field 1 never appears, so zzoq is then built with null.
        ArrayList arrayList = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            // Only field 1 (the list) is read; every other field is skipped.
            if (ParcelReader.getFieldId(header) != 1) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                // If field 1 appears more than once, the later list replaces the earlier one.
                arrayList = ParcelReader.createTypedList(parcel, header, zzom.CREATOR);
            }
        }
        // Runs after the loop, comparing the parcel position with the end offset read at the
        // start.
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzoq(arrayList);
    }

    @Override
    public final Object[] newArray(int i) {
        // Array entries start as null.
        return new zzoq[i];
    }
}
