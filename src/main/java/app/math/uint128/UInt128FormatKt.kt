/*
 * Renders a UInt128 as text in radix 2 to 36 by repeated division, collecting remainders least
 * significant digit first and reversing them at the end.
 */
package app.math.uint128

fun UInt128.toStringWithRadix(radix: Int): String {
    if (radix !in 2..36) { throw IllegalArgumentException("Illegal radix: $radix") }
    if (this == UInt128.ZERO) { return "0" }

    // The radix widened to 128 bits with sign extension.
    val uRadix = UInt128(if (radix < 0) ULong.MAX_VALUE else 0uL, radix.toULong())

    var carry = this
    val bits = StringBuilder()
    while (carry != UInt128.ZERO) {
        val quotientAndRemainder = divideAndRemainder(carry, uRadix)
        carry = quotientAndRemainder.first
        val remainder: Int = quotientAndRemainder.second.low.toInt()
        // For example, remainder 11 in radix 16 picks 'b'.
        bits.append("0123456789abcdefghijklmnopqrstuvwxyz"[remainder])
    }

    return bits.reverse().toString()
}
