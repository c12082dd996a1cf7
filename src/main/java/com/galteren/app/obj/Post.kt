/*
 * Carries one thread post between Android components by flattening it into a Parcel and rebuilding
 * it. writeToParcel writes the seventeen fields in a fixed order, and the Parcel constructor reads
 * them back in exactly that order, so the two must always change together. CREATOR is the entry
 * point the platform uses to rebuild an instance, and it delegates to that constructor. A quoted
 * post is nested as another Post, so the format recurses through quote until it reaches null.
 */
package com.galteren.app.obj

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class Post(val post_id: String, val quote_post_id: String, val thread_id: Int, val user_nickname: String,
                val user_gender: String, val like_count: Int, val dislike_count: Int, val vote_score: Int, val no_of_quote: Int, val status: Int,
                val reply_time: Long, val msg: String, val user: User, val page: Int, val msg_num: Int, val quote: Post?, val bbcode: String?) : Parcelable {

    /**
     * Reads values in the order writeToParcel writes them. The !! calls throw if a required string
     * or the user comes back null, while quote and bbcode may be null.
     */
    constructor(source: Parcel):
            this(post_id = source.readString()!!,
                      quote_post_id = source.readString()!!,
                      thread_id = source.readInt(),
                      user_nickname = source.readString()!!,
                      user_gender = source.readString()!!,
                      like_count = source.readInt(),
                      dislike_count = source.readInt(),
                      vote_score = source.readInt(),
                      no_of_quote = source.readInt(),
                      status = source.readInt(),
                      reply_time = source.readLong(),
                      msg = source.readString()!!,
                      user = source.readParcelable<User>(User::class.java.classLoader)!!,
                      page = source.readInt(),
                      msg_num = source.readInt(),
                      quote = source.readParcelable(Post::class.java.classLoader),
                      bbcode = source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(post_id)
        dest.writeString(quote_post_id)
        dest.writeInt(thread_id)
        dest.writeString(user_nickname)
        dest.writeString(user_gender)
        dest.writeInt(like_count)
        dest.writeInt(dislike_count)
        dest.writeInt(vote_score)
        dest.writeInt(no_of_quote)
        dest.writeInt(status)
        dest.writeLong(reply_time)
        dest.writeString(msg)
        // readParcelable uses the nested object's class name, stored first, with the given class
        // loader to find its creator.
        dest.writeParcelable(user, 0)
        dest.writeInt(page)
        dest.writeInt(msg_num)
        // A null quote is written as a null marker, which readParcelable turns back into null and
        // so ends the chain of quoted posts.
        dest.writeParcelable(quote,0)
        dest.writeString(bbcode)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Post> = object : Parcelable.Creator<Post> {
            override fun createFromParcel(source: Parcel): Post{
                return Post(source)
            }

            override fun newArray(size: Int): Array<Post?> {
                return arrayOfNulls(size)
            }
        }
    }
}
