/*
 * Pairs an image bucket's display name with its id; equality compares both.
 */
package com.galteren.app.obj.livedata

data class DeviceBucket(val bucketName: String, val bucketId: Int)
