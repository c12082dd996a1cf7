package com.galteren.app.obj

import android.os.Parcel
import android.os.Parcelable
import com.galteren.app.obj.json.AutoLogoutSetting
import com.galteren.app.obj.json.TwoFASetting

/**
 * Per-member data sent with Me: login days, unread notification count, the keyword filter hash,
 * the custom category ids, and the push, 2FA and auto sign-off settings.
 */
data class MeMeta(
    val login_count: Int,
    val notify_count: Int,
    val keyword_filter: String,
    val custom_cat: List<Int>?,
    val push_setting: PushSetting?,
    val twofa_setting: TwoFASetting?,
    val auto_logout: AutoLogoutSetting?
) : Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them. A null custom_cat travels as a null
     * int array.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt(),
        source.readString() ?: "",
        source.createIntArray()?.toList(),
        source.readParcelable(PushSetting::class.java.classLoader),
        source.readParcelable(TwoFASetting::class.java.classLoader),
        source.readParcelable(AutoLogoutSetting::class.java.classLoader)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(login_count)
        dest.writeInt(notify_count)
        dest.writeString(keyword_filter)
        dest.writeIntArray(custom_cat?.toIntArray())
        dest.writeParcelable(push_setting, 0)
        dest.writeParcelable(twofa_setting, 0)
        dest.writeParcelable(auto_logout, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MeMeta> = object : Parcelable.Creator<MeMeta> {
            override fun createFromParcel(source: Parcel): MeMeta = MeMeta(source)
            override fun newArray(size: Int): Array<MeMeta?> = arrayOfNulls(size)
        }
    }
}
