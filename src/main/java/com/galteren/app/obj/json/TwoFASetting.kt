/*
 * Holds a single totp flag and implements Parcelable by hand, so it can pass through an Android
 * Parcel.
 */
package com.galteren.app.obj.json

import android.os.Parcel
import android.os.Parcelable

data class TwoFASetting(
    val totp: Boolean
) : Parcelable {
    /**
     * Reads back the one byte that writeToParcel stores; any nonzero byte gives true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte()
    ) {
    }

    /**
     * Stores totp as one byte, 1 or 0; the Parcel constructor must read it in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (totp) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TwoFASetting> {
        override fun createFromParcel(parcel: Parcel): TwoFASetting {
            return TwoFASetting(parcel)
        }

        override fun newArray(size: Int): Array<TwoFASetting?> {
            return arrayOfNulls(size)
        }
    }
}
