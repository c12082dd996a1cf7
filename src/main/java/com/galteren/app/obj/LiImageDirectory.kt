/*
 * A named folder at a path that collects LiImageFileLegacy entries in insertion order. Only path
 * and name go through the Parcel, so a copy rebuilt from a Parcel starts with an empty image list.
 */
package com.galteren.app.obj

import android.os.Parcel
import android.os.Parcelable

class LiImageDirectory(path: String, name: String) : Parcelable {
    val path:String
    val name:String
    /**
     * This list is not parcelled, and callers refill it with addToDirectory.
     */
    private val directoryImgList = mutableListOf<LiImageFileLegacy>()

    init {
        this.path = path
        this.name = name
    }

    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!)

    fun addToDirectory(img:LiImageFileLegacy){
        directoryImgList.add(img)
    }

    fun count():Int{
        return directoryImgList.size
    }

    /**
     * Returns the backing list itself, not a copy, so it reflects later adds and removals.
     */
    fun extract():List<LiImageFileLegacy>{
        return directoryImgList
    }

    fun getFirst():LiImageFileLegacy?{
        return if(directoryImgList.isNotEmpty()){
            directoryImgList[0]
        } else{
            null
        }
    }

    /**
     * Matches by imgId rather than by object identity. When several entries share an imgId, only
     * the last one is removed, and no match leaves the list unchanged.
     */
    fun removeFromDirectory(img: LiImageFileLegacy){
        var ignoreIndex = -1
        for ((index, liImageFile) in directoryImgList.withIndex()){
            if(liImageFile.imgId == img.imgId){
                ignoreIndex = index
            }
        }
        if(ignoreIndex != -1){
            removeFromDirectory(ignoreIndex)
        }
    }

    /**
     * Throws if index is outside 0 until count().
     */
    fun removeFromDirectory(index: Int){
        directoryImgList.removeAt(index)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR lets Android's Parcelable lookup find it.
     */
    companion object CREATOR : Parcelable.Creator<LiImageDirectory> {
        override fun createFromParcel(parcel: Parcel): LiImageDirectory {
            return LiImageDirectory(parcel)
        }

        override fun newArray(size: Int): Array<LiImageDirectory?> {
            return arrayOfNulls(size)
        }
    }

}
