/*
 * Holds a user's account fields plus a nested MeMeta and carries them through a Parcel:
 * writeToParcel writes each field and the Parcel constructor reads them back in the same order, so
 * both must change together.
 */
package com.galteren.app.obj

import android.os.Parcel
import android.os.Parcelable

data class Me(
    val user_id: Int,
    val nickname: String,
    val email: String,
    val level: Int,
    val gender: String,
    val status: Int,
    val create_time: Long,
    val last_login_time: Long,
    val level_name: String,
    val meta_data: MeMeta,
    val is_plus_user: Boolean,
    val plus_expiry_time: Long
) : Parcelable {
    /**
     * The strings and meta_data are unwrapped with !!, so a null read for any of them throws here
     * instead of building a Me.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readString()!!,
        source.readInt(),
        source.readLong(),
        source.readLong(),
        source.readString()!!,
        source.readParcelable<MeMeta>(MeMeta::class.java.classLoader)!!,
        1 == source.readInt(),
        source.readLong()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(user_id)
        dest.writeString(nickname)
        dest.writeString(email)
        dest.writeInt(level)
        dest.writeString(gender)
        dest.writeInt(status)
        dest.writeLong(create_time)
        dest.writeLong(last_login_time)
        dest.writeString(level_name)
        dest.writeParcelable(meta_data, 0)
        // The boolean is stored as an Int, and reading treats only 1 as true.
        dest.writeInt((if (is_plus_user) 1 else 0))
        dest.writeLong(plus_expiry_time)
    }

    companion object {
        /**
         * Exposes CREATOR as a static field, which is where Android looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Me> = object : Parcelable.Creator<Me> {
            override fun createFromParcel(source: Parcel): Me = Me(source)
            override fun newArray(size: Int): Array<Me?> = arrayOfNulls(size)
        }
    }
}
