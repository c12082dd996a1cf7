/*
 * Maps integer position codes to ad placement constants; byValue scans every constant in order and
 * returns null when no code matches.
 */
package com.galteren.app.obj.enum_

enum class AdPosition(val position: Int) {
    BOTTOM_BANNER(0),
    TOPIC_LIST(1),
    FULLSCREEN(2),
    POST_CONTENT(3),
    SUPPORT_US(4),
    VIDEO_GAME_CENTER(5);

    companion object {
        infix fun byValue(value: Int): AdPosition? {
            for (adPosition in values()) {
                if (adPosition.position == value) {
                    return adPosition
                }
            }
            return null
        }
    }
}
