/*
 * Supplies a LongDigest with a 64-byte output, the Sha512 block size and algorithm name, and a
 * fixed sixteen-value state array held in the companion object.
 */
package digest

import hash.HashAlgorithm

class Digest512 : LongDigest() {
    companion object {
        private val initialState = longArrayOf(
            -9186918263483431289L, -8608196880778817905L, -8029475498074204521L, -7450754115369591137L,
            -6872032732664977753L, -6293311349960364369L, -5714589967255750985L, -5135868584551137601L,
            -4557147201846524217L, -3978425819141910833L, -3399704436437297449L, -2820983053732684065L,
            -2242261671028070681L, -1663540288323457297L, -1084818905618843913L, -506097522914230529L
        )
    }

    override val blockLength: Int
        get() = HashAlgorithm.Sha512.instance.blockSize()

    override val digestLength: Int
        get() = 64

    /**
     * Each read returns the same companion array, shared by all instances, rather than a fresh
     * one.
     */
    override protected val state: LongArray
        get() = Companion.initialState

    override fun toString(): String {
        return HashAlgorithm.Sha512.instance.algorithmName()
    }
}
