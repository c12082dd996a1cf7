/*
 * Holds one forum thread record and lets Android pass it between components as a Parcel. The
 * secondary constructor reads the fields in exactly the order writeToParcel writes them, and
 * CREATOR sends the framework's unparceling to that constructor. Nested objects travel as their
 * own Parcelables, and booleans travel as 1 or 0 ints. The acf field is never written, so a thread
 * rebuilt from a parcel always has acf set to null.
 */
package com.galteren.app.obj

import android.os.Parcel
import android.os.Parcelable

/**
 * Because this is a data class, equals, hashCode and copy cover every constructor property, the
 * mutable vars included. Changing like_count or is_bookmarked therefore changes the hash of an
 * instance already stored in a hash-based collection.
 */
data class Thread(
    val thread_id: Int,
    val cat_id: Int,
    val sub_cat_id: Int,
    var title: String,
    val user_id: String,
    val user_nickname: String,
    val user_gender: String,
    var no_of_reply: Int,
    var like_count: Int,
    var dislike_count: Int,
    val create_time: Long,
    var last_reply_time: Long,
    val status: Int,
    val last_reply_user_id: Int,
    val first_post_id: String?,
    val last_post_id: String?,
    var total_page: Int,
    val is_adu: Boolean,
    val category: Category,
    val sub_category: SubCategory?,
    var is_bookmarked: Boolean,
    var last_read: LastRead?,
    val user: User,
    var is_hot: Boolean = false,
    var is_growth: Boolean = false,
    var is_highlight_sub_cat: Boolean = false,
    var timeString: String?,
    var readLater: Boolean = false,
    val remark: ThreadRemark?,
    var is_replied: Boolean,
    var last_replied: LastRead?,
    var adv_index: Int = 0,
    var unread_count: Int = 0,
    var acf: AdConfigObject? = null,
    var display_vote: Boolean = true,
    var vote_status: Int = 0,
    var allow_create_child_thread: Boolean = false
) : Parcelable {

    /**
     * Each read must match writeToParcel one for one in order and type. Moving a single read
     * shifts every later value into the wrong argument. The !! reads of title, nickname, gender,
     * category and user throw if null was written. user_id alone falls back to a default instead.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readString()!!,
        source.readString() ?: "",
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readLong(),
        source.readLong(),
        source.readInt(),
        source.readInt(),
        source.readString(),
        source.readString(),
        source.readInt(),
        1 == source.readInt(),
        source.readParcelable<Category>(Category::class.java.classLoader)!!,
        source.readParcelable(SubCategory::class.java.classLoader),
        1 == source.readInt(),
        source.readParcelable(LastRead::class.java.classLoader),
        source.readParcelable<User>(User::class.java.classLoader)!!,
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        source.readString(),
        1 == source.readInt(),
        source.readParcelable(ThreadRemark::class.java.classLoader),
        1 == source.readInt(),
        source.readParcelable(LastRead::class.java.classLoader),
        source.readInt(),
        source.readInt(),
        // the ad config is not written to the parcel
        null,
        1 == source.readInt(),
        source.readInt(),
        1 == source.readInt()
    )

    /**
     * Zero declares that the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * The flags argument is ignored, and nested objects are written with flag 0. For a null value
     * such as sub_category, remark or last_read, writeParcelable writes a null marker, which the
     * matching read returns as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(thread_id)
        dest.writeInt(cat_id)
        dest.writeInt(sub_cat_id)
        dest.writeString(title)
        dest.writeString(user_id)
        dest.writeString(user_nickname)
        dest.writeString(user_gender)
        dest.writeInt(no_of_reply)
        dest.writeInt(like_count)
        dest.writeInt(dislike_count)
        dest.writeLong(create_time)
        dest.writeLong(last_reply_time)
        dest.writeInt(status)
        dest.writeInt(last_reply_user_id)
        dest.writeString(first_post_id)
        dest.writeString(last_post_id)
        dest.writeInt(total_page)
        // Booleans go out as 1 or 0 and are read back with 1 == readInt. For example, is_adu true
        // writes 1 and reads back true, while any other int reads back false.
        dest.writeInt((if (is_adu) 1 else 0))
        dest.writeParcelable(category, 0)
        dest.writeParcelable(sub_category, 0)
        dest.writeInt((if (is_bookmarked) 1 else 0))
        dest.writeParcelable(last_read, 0)
        dest.writeParcelable(user, 0)
        dest.writeInt((if (is_hot) 1 else 0))
        dest.writeInt((if (is_growth) 1 else 0))
        dest.writeInt((if (is_highlight_sub_cat) 1 else 0))
        dest.writeString(timeString)
        dest.writeInt((if (readLater) 1 else 0))
        dest.writeParcelable(remark, 0)
        dest.writeInt((if (is_replied) 1 else 0))
        dest.writeParcelable(last_replied, 0)
        dest.writeInt(adv_index)
        dest.writeInt(unread_count)
        // acf is skipped between unread_count and display_vote, and the constructor fills that
        // slot with null.
        dest.writeInt((if (display_vote) 1 else 0))
        dest.writeInt(vote_status)
        dest.writeInt((if (allow_create_child_thread) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Thread> = object : Parcelable.Creator<Thread> {
            override fun createFromParcel(source: Parcel): Thread = Thread(source)
            // The array starts with every slot null, and the caller fills it.
            override fun newArray(size: Int): Array<Thread?> = arrayOfNulls(size)
        }
    }
}
