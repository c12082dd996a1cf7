/*
 * Supplies the comparison, division, addition and shift helpers that UInt128 operators delegate
 * to. Division is bitwise long division built on shifts, increment, comparison and subtraction,
 * which itself reduces to adding the complement.
 */
package app.math.uint128

// -- Comparison --
fun compareUnsigned(v1: UInt128, v2: UInt128) : Int =
        when (val high = java.lang.Long.compareUnsigned(v1.high.toLong(), v2.high.toLong())) {
            // The high halves decide unless they are equal, and then the low halves break the tie.
            0 -> java.lang.Long.compareUnsigned(v1.low.toLong(), v2.low.toLong())
            else -> high
        }

// -- Division --
fun divideAndRemainder(dividend: UInt128, divisor: UInt128) : Pair<UInt128, UInt128> {
    if (divisor == UInt128.ZERO) {
        throw IllegalStateException("Error: division or modulus by 0")
    }

    if (divisor == UInt128.ONE) {
        return Pair(dividend, UInt128.ZERO)
    }

    if (dividend == divisor) {
        return Pair(UInt128.ONE, UInt128.ZERO)
    }

    // Past this point the divisor is at least 2 and below the dividend.
    if ((dividend == UInt128.ZERO) || (dividend < divisor)) {
        return Pair(UInt128.ZERO, dividend)
    }

    var remainder = UInt128.ZERO
    var quotient = UInt128.ZERO
    // This is the bit length of the dividend. For example, high 0 and low 5 give 128 - (64 + 61) =
    // 3 loop steps.
    val numBits =
            128 - when (dividend.high) {
                0uL -> Long.SIZE_BITS + java.lang.Long.numberOfLeadingZeros(dividend.low.toLong())
                else -> java.lang.Long.numberOfLeadingZeros(dividend.high.toLong())
            }

    for (i in 0 until numBits) {
        quotient = quotient shl 1
        remainder = remainder shl 1

        // Bring down the dividend's bit at position 'numBits - i - 1', from the most
        // significant bit downwards.

        val iBitAtSrc = dividend shr (numBits - i - 1) and UInt128.ONE
        val iBitAsBool = iBitAtSrc != UInt128.ZERO

        if (iBitAsBool) { remainder++ }

        // The remainder is always kept below the divisor, so after shifting in one bit a single
        // subtraction is enough.
        if (remainder >= divisor) {
            remainder -= divisor
            quotient++
        }
    }

    return Pair(quotient, remainder)
}

// -- Arithmetic --

fun add(v1: UInt128, v2: UInt128) : UInt128 {
    val w0 = v1.word0.toULong() + v2.word0.toULong()
    // Each sum fits in 64 bits, and the bits above 32 carry into the next word.
    val w1 = v1.word1.toULong() + v2.word1.toULong() + (w0 shr 32)
    val w2 = v1.word2.toULong() + v2.word2.toULong() + (w1 shr 32)
    val w3 = v1.word3.toULong() + v2.word3.toULong() + (w2 shr 32)

    // Truncating w3 drops any carry out of bit 127, so sums wrap modulo 2^128.
    return UInt128(w3.toUInt(), w2.toUInt(), w1.toUInt(), w0.toUInt())
}

fun shiftLeft(v: UInt128, count: Int) : UInt128 {
    when {
        count == 0 -> return v
        count >= 128 || count <= -128 -> return UInt128.ZERO
        count < 0 -> return v shr (-count)
        else -> {
            // A shift of 64 or more first moves low into high, leaving only count mod 64 to shift.
            val msbStart = count >= Long.SIZE_BITS

            var hi = when { msbStart -> v.low else -> v.high }
            var lo = when { msbStart -> 0uL else -> v.low }

            // This parses as count and 63, so a count of 70 gives a shift of 6.
            val shift = count and 0x7F % Long.SIZE_BITS
            if (shift > 0) {
                val hiFromLo = (lo shr (Long.SIZE_BITS - shift))
                hi = (hi shl shift) + hiFromLo
                lo = lo shl shift
            }

            return UInt128(hi, lo)
        }
    }
}

fun shiftRight(v: UInt128, count: Int): UInt128 {
    when {
        count == 0 -> return v
        count >= 128 || count <= -128 -> return UInt128.ZERO
        count < 0 -> return v shl (-count)
        else -> {
            val lsbStart = count >= Long.SIZE_BITS

            var hi = when { lsbStart -> 0uL else -> v.high }
            // As in shiftLeft but mirrored: for 64 or more, high moves into low and high becomes
            // zero.
            var lo = when { lsbStart -> v.high else -> v.low }

            val shift = count and 0x7F % Long.SIZE_BITS
            if (shift > 0) {
                val loFromHi = hi shl (Long.SIZE_BITS - shift)
                hi = hi shr shift
                lo = (lo shr shift) or loFromHi
            }

            return UInt128(hi, lo)
        }
    }
}
