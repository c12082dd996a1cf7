package app.math.uint128

/**
 * Unsigned 128-bit integer held as two 64-bit halves; arithmetic wraps modulo 2^128, and ordering
 * is unsigned.
 */
class UInt128 constructor(
    val high: ULong,
    val low: ULong
) : Comparable<UInt128> {

    /** Constructs a [UInt128] from four 32-bit words in big-endian order. */
    constructor(word3: UInt, word2: UInt, word1: UInt, word0: UInt) :
        this(
                (word3.toULong() shl 32) or word2.toULong(),
                (word1.toULong() shl 32) or word0.toULong())

    /** The most significant 32-bit word */
    val word3: UInt = (high shr 32).toUInt()

    /** The 2nd most significant 32-bit word */
    val word2: UInt = (high).toUInt()

    /** The 2nd least significant 32-bit word */
    val word1: UInt = (low shr 32).toUInt()

    /** The least significant 32-bit word */
    val word0: UInt = (low).toUInt()

    companion object {
        private val MIN_VALUE = UInt128(0uL, 0uL)
        private val MAX_VALUE = UInt128(ULong.MAX_VALUE, ULong.MAX_VALUE)
        val ZERO = UInt128(0uL, 0uL)
        val ONE: UInt128 = UInt128(0uL, 1uL)
    }

    /**
     * A carry out of the top word is dropped, so MAX_VALUE + ONE == ZERO.
     */
    operator fun plus(other: UInt128): UInt128 =
            add(this, other)

    // Two's complement subtraction: this + ~other + 1
    operator fun minus(other: UInt128): UInt128 =
            this + other.inv() + ONE

    /**
     * Backs the ++ operator used during division.
     */
    operator fun inc(): UInt128 =
            this + ONE

    fun inv(): UInt128 =
            UInt128(high.inv(), low.inv())

    infix fun and(other: UInt128): UInt128 =
            UInt128(high and other.high, low and other.low)

    /**
     * A negative count shifts right instead; a magnitude of 128 or more yields ZERO.
     */
    infix fun shl(count: Int): UInt128 =
            shiftLeft(this, count)

    /**
     * Logical shift that fills with zeros; a negative count shifts left, and a magnitude of 128 or
     * more yields ZERO.
     */
    infix fun shr(count: Int): UInt128 =
            shiftRight(this, count)

    override fun compareTo(other: UInt128): Int =
            compareUnsigned(this, other)

    /**
     * Compares the same halves as compareTo, so equality and ordering agree.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UInt128) return false
        return high == other.high && low == other.low
    }

    /**
     * Built only from the words, so equal values hash equally; the UInt arithmetic wraps silently.
     */
    override fun hashCode(): Int =
            (word3 * 31u + word2 * 23u + word1 * 13u + word0).toInt()

    override fun toString(): String =
            toStringWithRadix(10 /* Decimal */)
}
