/*
 * Computes an MD5 digest on top of PaddedDigest. processBlock mixes one 64-byte block into the
 * four-word chaining state in currentVal, reading the block as sixteen little-endian words. setUp
 * allocates the state and scratch arrays, and must run before resetState or processBlock touch
 * them. writeDigest lets padMessage finish the input, then writes the four state words low byte
 * first into 16 output bytes. The round functions and the word reader in the companion object keep
 * no state of their own.
 */
package digest

import algorithm.Algorithms
import codec.BigEndianCodec

/**
 * MD5 message digest implementation.
 *
 * This implements the RFC1321 algorithm.
 */
class Md5Digest : PaddedDigest(true, 8, 0, 4) {
    /**
     * Four 32-bit chaining words carried from block to block; processBlock adds its result into
     * them and writeDigest emits them as the digest.
     */
    lateinit private var currentVal: IntArray
    /**
     * Scratch buffer holding the current block's sixteen message words, overwritten on every
     * processBlock call; reading either lateinit array before setUp throws.
     */
    lateinit private var x: IntArray

    /**
     * Sixteen bytes, one for each byte of the four state words that writeDigest writes.
     */
    override val digestLength: Int get() = 16

    /**
     * Taken from Algorithms rather than stated here; processBlock itself always reads exactly 64
     * bytes per call.
     */
    override val blockLength: Int get() = Algorithms.DigestType.MD5.blockSize()

    /**
     * Order matters: both arrays are allocated before resetState, which writes into currentVal and
     * would otherwise hit an uninitialized lateinit property.
     */
    override fun setUp() {
        currentVal = IntArray(4)
        x = IntArray(16)

        resetState()
    }

    override fun writeDigest(output: ByteArray, outOffset: Int) {
        // The state words are written only after padMessage returns, so whatever it processes is
        // included in the output.
        padMessage()

        // Word i fills output[outOffset + 4i] through output[outOffset + 4i + 3], lowest byte
        // first; for i = 2 that is bytes outOffset + 8 to outOffset + 11. The caller must leave 16
        // bytes free from outOffset.
        for (i in 0..3) {
            BigEndianCodec.intToLittleEndian(currentVal[i], output, i * 4 + outOffset)
        }
    }

    /**
     * Sets the fixed starting chaining values; hex literals above 0x7fffffff are Long in Kotlin,
     * so toInt() keeps their low 32 bits as a negative Int.
     */
    override fun resetState() {
        currentVal[0] = 0x67452301.toInt()
        currentVal[1] = 0xefcdab89.toInt()
        currentVal[2] = 0x98badcfe.toInt()
        currentVal[3] = 0x10325476
    }

    override fun processBlock(data: ByteArray) {
        // Works on local copies so that the stored state changes only once, in the feed-forward
        // addition at the end.
        var A = currentVal[0]; var B = currentVal[1]; var C = currentVal[2]; var D = currentVal[3]

        // Reads bytes 0 to 63 of data, so data must hold at least 64 bytes or the read throws.
        for (i in 0..15) {
            x[i] = readIntLE(data, i * 4)
        }

        // Each step adds the round function of the other three registers, a message word and a
        // constant, rotates left, then adds the next register; the roles cycle A, D, C, B. Int
        // addition wraps modulo 2^32, which the mixing relies on. This group uses words 0 to 15 in
        // order, with rotations 7, 12, 17 and 22.
        A += roundF(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[0] + 0xd76aa478.toInt(), 7) + B
        D += roundF(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[1] + 0xe8c7b756.toInt(), 12) + A
        C += roundF(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[2] + 0x242070db, 17) + D
        B += roundF(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[3] + 0xc1bdceee.toInt(), 22) + C
        A += roundF(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[4] + 0xf57c0faf.toInt(), 7) + B
        D += roundF(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[5] + 0x4787c62a, 12) + A
        C += roundF(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[6] + 0xa8304613.toInt(), 17) + D
        B += roundF(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[7] + 0xfd469501.toInt(), 22) + C
        A += roundF(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[8] + 0x698098d8, 7) + B
        D += roundF(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[9] + 0x8b44f7af.toInt(), 12) + A
        C += roundF(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[10] + 0xffff5bb1.toInt(), 17) + D
        B += roundF(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[11] + 0x895cd7be.toInt(), 22) + C
        A += roundF(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[12] + 0x6b901122, 7) + B
        D += roundF(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[13] + 0xfd987193.toInt(), 12) + A
        C += roundF(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[14] + 0xa679438e.toInt(), 17) + D
        B += roundF(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[15] + 0x49b40821, 22) + C

        // Second group: the word index runs (1 + 5i) mod 16, so step 2 uses x[6]; the rotations
        // are 5, 9, 14 and 20.
        A += roundG(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[1] + 0xf61e2562.toInt(), 5) + B
        D += roundG(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[6] + 0xc040b340.toInt(), 9) + A
        C += roundG(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[11] + 0x265e5a51, 14) + D
        B += roundG(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[0] + 0xe9b6c7aa.toInt(), 20) + C
        A += roundG(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[5] + 0xd62f105d.toInt(), 5) + B
        D += roundG(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[10] + 0x02441453, 9) + A
        C += roundG(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[15] + 0xd8a1e681.toInt(), 14) + D
        B += roundG(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[4] + 0xe7d3fbc8.toInt(), 20) + C
        A += roundG(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[9] + 0x21e1cde6, 5) + B
        D += roundG(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[14] + 0xc33707d6.toInt(), 9) + A
        C += roundG(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[3] + 0xf4d50d87.toInt(), 14) + D
        B += roundG(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[8] + 0x455a14ed, 20) + C
        A += roundG(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[13] + 0xa9e3e905.toInt(), 5) + B
        D += roundG(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[2] + 0xfcefa3f8.toInt(), 9) + A
        C += roundG(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[7] + 0x676f02d9, 14) + D
        B += roundG(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[12] + 0x8d2a4c8a.toInt(), 20) + C

        // Third group: the word index runs (5 + 3i) mod 16, starting x[5], x[8], x[11]; the
        // rotations are 4, 11, 16 and 23.
        A += roundH(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[5] + 0xfffa3942.toInt(), 4) + B
        D += roundH(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[8] + 0x8771f681.toInt(), 11) + A
        C += roundH(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[11] + 0x6d9d6122, 16) + D
        B += roundH(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[14] + 0xfde5380c.toInt(), 23) + C
        A += roundH(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[1] + 0xa4beea44.toInt(), 4) + B
        D += roundH(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[4] + 0x4bdecfa9, 11) + A
        C += roundH(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[7] + 0xf6bb4b60.toInt(), 16) + D
        B += roundH(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[10] + 0xbebfbc70.toInt(), 23) + C
        A += roundH(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[13] + 0x289b7ec6, 4) + B
        D += roundH(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[0] + 0xeaa127fa.toInt(), 11) + A
        C += roundH(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[3] + 0xd4ef3085.toInt(), 16) + D
        B += roundH(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[6] + 0x04881d05, 23) + C
        A += roundH(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[9] + 0xd9d4d039.toInt(), 4) + B
        D += roundH(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[12] + 0xe6db99e5.toInt(), 11) + A
        C += roundH(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[15] + 0x1fa27cf8, 16) + D
        B += roundH(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[2] + 0xc4ac5665.toInt(), 23) + C

        // Fourth group: the word index runs 7i mod 16, giving x[0], x[7], x[14]; the rotations are
        // 6, 10, 15 and 21.
        A += roundI(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[0] + 0xf4292244.toInt(), 6) + B
        D += roundI(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[7] + 0x432aff97, 10) + A
        C += roundI(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[14] + 0xab9423a7.toInt(), 15) + D
        B += roundI(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[5] + 0xfc93a039.toInt(), 21) + C
        A += roundI(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[12] + 0x655b59c3, 6) + B
        D += roundI(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[3] + 0x8f0ccc92.toInt(), 10) + A
        C += roundI(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[10] + 0xffeff47d.toInt(), 15) + D
        B += roundI(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[1] + 0x85845dd1.toInt(), 21) + C
        A += roundI(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[8] + 0x6fa87e4f, 6) + B
        D += roundI(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[15] + 0xfe2ce6e0.toInt(), 10) + A
        C += roundI(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[6] + 0xa3014314.toInt(), 15) + D
        B += roundI(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[13] + 0x4e0811a1, 21) + C
        A += roundI(B, C, D)
        A = BigEndianCodec.rotateLeft(A + x[4] + 0xf7537e82.toInt(), 6) + B
        D += roundI(A, B, C)
        D = BigEndianCodec.rotateLeft(D + x[11] + 0xbd3af235.toInt(), 10) + A
        C += roundI(D, A, B)
        C = BigEndianCodec.rotateLeft(C + x[2] + 0x2ad7d2bb, 15) + D
        B += roundI(C, D, A)
        B = BigEndianCodec.rotateLeft(B + x[9] + 0xeb86d391.toInt(), 21) + C

        // Feed-forward: the mixed registers are added into the chaining state, so each block
        // builds on all earlier ones.
        currentVal[0] += A; currentVal[1] += B; currentVal[2] += C; currentVal[3] += D
    }

    /**
     * Reports the display name from Algorithms instead of the default object string.
     */
    override fun toString() = Algorithms.DigestType.MD5.displayName()

    /**
     * readIntLE masks the low three bytes to stop sign extension; the top byte needs no mask,
     * because shl 24 discards the extended bits. Bytes 01 02 03 04 read as 0x04030201.
     */
    companion object {
        // Bitwise choice: where x has a 1 bit the result takes y's bit, otherwise z's.
        private fun roundF(x: Int, y: Int, z: Int) = x.inv() and z or (y and x)

        // Bitwise choice driven by z: its 1 bits select x and its 0 bits select y.
        private fun roundG(x: Int, y: Int, z: Int) = x and z or (y and z.inv())

        // Parity of the three inputs, bit by bit.
        private fun roundH(x: Int, y: Int, z: Int) = x xor y xor z

        // Combines y by xor with x or-ed with the complement of z.
        private fun roundI(x: Int, y: Int, z: Int) = (x or z.inv()) xor y

        // Reads 4 bytes at off as a little-endian word.
        private fun readIntLE(b: ByteArray, off: Int): Int =
            (b[off].toInt() and 0xff) or ((b[off + 1].toInt() and 0xff) shl 8) or
                ((b[off + 2].toInt() and 0xff) shl 16) or (b[off + 3].toInt() shl 24)
    }
}
