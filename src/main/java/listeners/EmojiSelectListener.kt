package listeners

import android.net.Uri

/**
 * Told which emoji was tapped in an emoji grid: its position in the grid, its category, its text
 * code, the image file and whether that file is a GIF.
 */
interface EmojiSelectListener {
    fun onIconSelected(index: Int, iconCategory: String, iconText: String, iconUri: Uri, isGifImage: Boolean)
}
