/*
 * Caps an edit at a weight of 2, where an ASCII character weighs 1 and any other weighs 2, and
 * cuts inserted text down to what fits beside the kept existing text.
 */
package com.galteren.app.utils

import android.text.InputFilter
import android.text.Spanned

class DoubleWidthLengthFilter : InputFilter {

    private var maxWeight: Int = 2

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        var weight = 0
        var i = 0
        while (weight <= maxWeight && i < dest.length) {
            weight += if (i in dstart until dend) 0 else if (dest[i].toInt() < 128) 1 else 2
            i++
        }
        if (weight > maxWeight) {
            return dest.subSequence(0, i - 1)
        }
        i = 0
        // E.g. empty dest and source "ab中" give weights 1, 2, 4 and leave i at 3, so only "ab" is
        // kept.
        while (weight <= maxWeight && i < source.length) {
            weight += if (source[i++].toInt() < 128) 1 else 2
        }
        return source.subSequence(0, if (weight > maxWeight) i - 1 else i)
    }
}
