package com.galteren.app.obj

/**
 * The home shortcuts, stored as JSON under "mShortCut": thread ids and their names, as parallel
 * lists sharing indexes.
 */
data class ShortCut(
    val thread_id: ArrayList<Int>,
    val name: ArrayList<String>
)
