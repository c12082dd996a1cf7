package com.galteren.app.obj

import android.os.Parcel
import android.os.Parcelable

/**
 * A forum member as the server sends it inside threads, posts, profiles and the blocked and
 * following lists. block_remark, is_disappear and blocked_time are set only in the blocked list.
 */
data class User(
    val user_id: String,
    val nickname: String,
    val level: Int,
    var is_following: Boolean = false,
    val is_disappear: Boolean = false,
    val blocked_time: Long = 0,
    val block_remark: BlockRemark? = null
) : Parcelable {

    /**
     * The nickname the user had when blocked, and the reason given.
     */
    data class BlockRemark(val nickname: String, val reason: String) : Parcelable {
        constructor(source: Parcel) : this(source.readString() ?: "", source.readString() ?: "")

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(nickname)
            dest.writeString(reason)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<BlockRemark> = object : Parcelable.Creator<BlockRemark> {
                override fun createFromParcel(source: Parcel): BlockRemark = BlockRemark(source)
                override fun newArray(size: Int): Array<BlockRemark?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readString() ?: "",
        source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        source.readLong(),
        source.readParcelable(BlockRemark::class.java.classLoader)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(user_id)
        dest.writeString(nickname)
        dest.writeInt(level)
        dest.writeInt(if (is_following) 1 else 0)
        dest.writeInt(if (is_disappear) 1 else 0)
        dest.writeLong(blocked_time)
        dest.writeParcelable(block_remark, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(source: Parcel): User = User(source)
            override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
        }
    }
}
