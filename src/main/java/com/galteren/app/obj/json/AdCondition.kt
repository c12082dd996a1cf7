/*
 * Optional ad display conditions; the thread list bottom banner setting may be null.
 */
package com.galteren.app.obj.json

data class AdCondition(
    val thread_list_bottom_banner: ThreadListAdBannerConfig?
)
