/*
 * Maps a size name and a text type to a font size in a float. A separate, mostly larger table is
 * used when the smallest-width flag is set. Unknown size names fall to each table's default, and
 * unknown types are treated as body text.
 */
package com.galteren.app.utils

object FontSizeHelper {
  private const val TYPE_TITLE = 1
  private const val TYPE_BODY = 2
  private const val TYPE_CAPTION = 3

  /**
   * The type constants are private, so callers pass these getters' values as the type argument.
   */
  fun getTypeTitle() = TYPE_TITLE
  fun getTypeCaption() = TYPE_CAPTION
  fun getTypeBody() = TYPE_BODY

  fun getFontSize(size: String, type: Int, smallestWidthGreaterThan600: Boolean = false): Float {
    return if (smallestWidthGreaterThan600) {
      if (type == TYPE_TITLE) {
        when (size) {
          "xxlarge" -> 24.0
          "xlarge" -> 22.0
          "large" -> 18.0
          "small" -> 14.0
          else -> 16.0
        }
      } else if (type != TYPE_CAPTION) {
        // Any type that is neither title nor caption lands here. "small" has no entry, so it gets
        // the default: for example, ("small", body, true) gives 10f.
        when (size) {
          "xxlarge" -> 16.0
          "xlarge" -> 14.0
          "large" -> 12.0
          else -> 10.0
        }
      } else {
        // The caption table is the same in both branches.
        when (size) {
          "xxlarge" -> 14.0
          "xlarge" -> 12.0
          "large" -> 11.0
          else -> 9.0
        }
      }
    } else {
      if (type == TYPE_TITLE) {
        when (size) {
          "xxlarge" -> 20.0
          "xlarge" -> 18.0
          "large" -> 16.0
          "small" -> 12.0
          else -> 14.0
        }
      } else if (type != TYPE_CAPTION) {
        when (size) {
          "xxlarge" -> 16.0
          "xlarge" -> 14.0
          "large" -> 13.0
          else -> 12.0
        }
      } else {
        when (size) {
          "xxlarge" -> 14.0
          "xlarge" -> 12.0
          "large" -> 11.0
          else -> 9.0
        }
      }
    }.toFloat()
  }
}
