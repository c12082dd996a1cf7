/*
 * Carries the listed channels, as a mutable list, alongside a Me value.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Me

data class PMChannelListResponse (
    val items: MutableList<PMChannelObject>,
    val me: Me
)
