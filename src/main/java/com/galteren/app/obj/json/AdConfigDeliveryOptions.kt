/*
 * Delivery options holding an integer rate and a mutable list of integer backfill entries.
 */
package com.galteren.app.obj.json

import java.util.ArrayList

data class AdConfigDeliveryOptions(
    val rate: Int,
    var backfill: ArrayList<Int>
)
