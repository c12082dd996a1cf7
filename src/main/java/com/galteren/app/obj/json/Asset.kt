/*
 * Pairs an integer asset version with a mutable list of Patch entries.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Patch
import java.util.ArrayList

data class Asset(
    val version: Int,
    val patch: ArrayList<Patch>
)
