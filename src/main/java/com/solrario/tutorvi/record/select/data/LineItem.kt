/*
 * Holds one row of a sectioned list, either a header or an item, with its display name, id, date,
 * Uri, optional duration and path, positions, size and a draw flag. Implementing Parcelable lets
 * rows be passed through Android Parcels, with the secondary constructor as the reading side of
 * writeToParcel.
 */
package com.solrario.tutorvi.record.select.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class LineItem(
    var isHeader: Boolean = false,
    var sectionManager: Int = 0,
    var sectionFirstPosition: Int = 0,
    var displayname : String,
    var id : String,
    var date : String,
    var uri: Uri,
    var duration : String?,
    var type: Int = 0,
    var path: String?,
    var pageCount: Int = 0,
    var headerNum: Int = 0,
    var position: Int = 0,
    var attach_seq: Int = 0,
    var size : Long = 0,
    var isDraw: Boolean = false
) : Parcelable {
    /**
     * Named CREATOR so the framework finds it as the static creator field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<LineItem> {
        override fun createFromParcel(parcel: Parcel): LineItem {
            return LineItem(parcel)
        }

        override fun newArray(size: Int): Array<LineItem?> {
            // Returns only null slots, sized for the caller to fill.
            return arrayOfNulls(size)
        }
    }

    // Reads the fields in the same order writeToParcel writes them
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readParcelable(LineItem::class.java.classLoader)!!,
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readInt() != 0
    )


    /**
     * Zero declares no special contents, such as file descriptors, in the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans go out as 1 or 0, and the constructor reads any non-zero value back as true.
        parcel.writeInt(if (isHeader) 1 else 0)
        parcel.writeInt(sectionManager)
        parcel.writeInt(sectionFirstPosition)
        // The first three strings are read back with !!, so a null in any of these slots throws on
        // unparcelling.
        parcel.writeString(displayname)
        parcel.writeString(id)
        parcel.writeString(date)
        // The Uri is nested as its own Parcelable and read back with this class's loader.
        parcel.writeParcelable(uri, flags)
        // Duration and path may be null, and they are read back without !!, so null survives the
        // round trip.
        parcel.writeString(duration)
        parcel.writeInt(type)
        parcel.writeString(path)
        parcel.writeInt(pageCount)
        parcel.writeInt(headerNum)
        parcel.writeInt(position)
        parcel.writeInt(attach_seq)
        parcel.writeLong(size)
        // Any added field must be written here and read in the constructor at the same position,
        // or every later field shifts.
        parcel.writeInt(if (isDraw) 1 else 0)
    }
}
