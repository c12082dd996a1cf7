/*
 * Auto-logout settings with defaults (disabled, type "unknown", zero time) that Android can pass
 * between components as a Parcelable.
 */
package com.galteren.app.obj.json

import android.os.Parcel
import android.os.Parcelable

data class AutoLogoutSetting(
    val enabled: Boolean = false,
    val type: String = "unknown",
    val auto_logout_time: Long = 0
) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them, with the boolean stored as one
     * byte; a null type string throws NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readString()!!,
        parcel.readLong()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (enabled) 1 else 0)
        parcel.writeString(type)
        parcel.writeLong(auto_logout_time)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android locates this Parcelable.Creator by the name CREATOR to rebuild instances from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<AutoLogoutSetting> {
        override fun createFromParcel(parcel: Parcel): AutoLogoutSetting {
            return AutoLogoutSetting(parcel)
        }

        override fun newArray(size: Int): Array<AutoLogoutSetting?> {
            return arrayOfNulls(size)
        }
    }
}
