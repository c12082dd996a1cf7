/*
 * Computes a SHA-1 digest (the well-known 160-bit hash): the five-word chaining state in
 * currentVal is set by allocate and initState, updated by processBlock once per 64-byte block, and
 * read by writeResult after padMessage. processBlock runs all 80 rounds as straight-line code,
 * keeping every message-schedule word in its own local instead of an array. allocate must run
 * before initState, processBlock or writeResult touch the lateinit state. writeResult does not
 * call initState itself, so starting a new digest depends on initState being called again. Every
 * word is an Int whose addition wraps modulo 2^32, which is the arithmetic SHA-1 specifies.
 */
package digest

import hashing.model.info.DigestInfo
import codec.BigEndianCodec

// unrolled version

class Sha1Digest2 : PaddedDigest(isBigEndian = false, 8) {

    /**
     * 160 bits divided by Byte.SIZE_BITS (8) gives 20, which is exactly the number of bytes
     * writeResult fills as five 4-byte words.
     */
    override val digestLen: Int get() = 160 / Byte.SIZE_BITS // 20 Bytes
    /**
     * A getter rather than a stored value, so DigestInfo.algorithmId() is called again on every
     * access; the identifier itself comes from DigestInfo and is not derived here.
     */
    override val algorithm: Int get() = DigestInfo.algorithmId()

    /**
     * The five chaining words h0..h4. They are created in allocate, reset in initState, added to
     * at the end of each processBlock and serialized by writeResult. Reading them before allocate
     * runs throws UninitializedPropertyAccessException, because the property is lateinit.
     */
    private lateinit var currentVal: IntArray // 5 Int = 160 Bits

    /**
     * Creates a fresh five-word array and loads the initial constants into it. Any state from an
     * earlier array is dropped, since currentVal is replaced rather than cleared.
     */
    override fun allocate() {
        currentVal = IntArray(5)
        initState()
    }

    /**
     * Runs padMessage first and only then reads currentVal, so the written words include any
     * blocks that padMessage feeds through processBlock. The caller must supply at least offset +
     * 20 bytes of output; the state is left as it is afterwards.
     */
    override fun writeResult(output: ByteArray, offset: Int) {
        padMessage()
        // Word x goes to offset + 4x in big-endian byte order. For example, x = 3 fills
        // output[offset + 12] to output[offset + 15], with the most significant byte first.
        for (x in currentVal.indices) {
            BigEndianCodec.writeInt(currentVal[x], output, offset + (x * Int.SIZE_BYTES))
        }
    }

    /**
     * Loads the SHA-1 initial chaining values. Hex literals above Int.MAX_VALUE have type Long in
     * Kotlin, so toInt() keeps their low 32 bits and yields a negative Int with the same bit
     * pattern. The two literals that fit in an Int need no conversion.
     */
    override fun initState() {
        currentVal[0] = 0x67452301
        currentVal[1] = 0xEFCDAB89.toInt()
        currentVal[2] = 0x98BADCFE.toInt()
        currentVal[3] = 0x10325476
        currentVal[4] = 0xC3D2E1F0.toInt()
    }

    /**
     * Compresses one 512-bit block into currentVal. data must hold at least 64 bytes, since words
     * are read at offsets 0 to 60, and any bytes after index 63 are ignored. Each of the 80 rounds
     * below has the same shape: compute f, add it into t, then rotate the five working words. Only
     * the round function and the constant change every 20 rounds.
     */
    override fun processBlock(data: ByteArray /* block */) {
        // Initialize five 32-bit working values a, b, c, d and e:
        var a = currentVal[0]
        // a to e are working copies. currentVal is not touched until all 80 rounds have finished,
        // so the original chaining values are still available for the final addition.
        var b = currentVal[1]
        var c = currentVal[2]
        var d = currentVal[3]
        var e = currentVal[4]

        // Initialize 16 wordlength variables  W[0] - W[15] with the 16 big-endian words from the 512-bit block.
        var w0: Int = BigEndianCodec.readInt(data, 0)
        // Choice function: each bit of b picks the bit of c where b is 1 and the bit of d where b
        // is 0. With b=1100, c=1010 and d=0110 it gives c xor d=1100, b and 1100=1100, and d xor
        // 1100=1010. That is c's 10 in the high half followed by d's 10 in the low half.
        var f: Int = d xor (b and (c xor d)) // Rounds 0-19
        // The parenthesized part rotates a left by 5. With the initial a = 0x67452301, the shifted
        // value is 0xE8A46020 and the top five bits are 01100 = 0xC, so the rotation gives
        // 0xE8A4602C. All five additions wrap modulo 2^32 without any masking.
        var t: Int = (a shl 5 or (a ushr 27)) + f + e + w0 + 0x5A827999
        // The shuffle must run in this order. Each word is read before it is overwritten: e takes
        // d, d takes c, c takes the rotated b, and only then does b take a and a take t. Moving b
        // = a above the rotation would rotate a into c instead of the old b.
        e = d
        d = c
        // Rotates left by 30, which is the same as rotating right by 2. With the initial b =
        // 0xEFCDAB89, ushr 2 gives 0x3BF36AE2, and the low bits 01 shifted left by 30 give
        // 0x40000000. Together they make 0x7BF36AE2, which then becomes c.
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        // Word i comes from byte offset 4i, read most significant byte first; here w1 comes from
        // bytes 4 to 7.
        var w1: Int = BigEndianCodec.readInt(data, 4)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w1 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w2: Int = BigEndianCodec.readInt(data, 8)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w2 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w3: Int = BigEndianCodec.readInt(data, 12)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w3 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w4: Int = BigEndianCodec.readInt(data, 16)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w4 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w5: Int = BigEndianCodec.readInt(data, 20)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w5 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w6: Int = BigEndianCodec.readInt(data, 24)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w6 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w7: Int = BigEndianCodec.readInt(data, 28)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w7 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w8: Int = BigEndianCodec.readInt(data, 32)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w8 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w9: Int = BigEndianCodec.readInt(data, 36)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w9 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w10: Int = BigEndianCodec.readInt(data, 40)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w10 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w11: Int = BigEndianCodec.readInt(data, 44)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w11 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w12: Int = BigEndianCodec.readInt(data, 48)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w12 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w13: Int = BigEndianCodec.readInt(data, 52)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w13 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w14: Int = BigEndianCodec.readInt(data, 56)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w14 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        // w15 comes from bytes 60 to 63, the last word taken directly from the block. Every later
        // word is built from earlier words only.
        var w15: Int = BigEndianCodec.readInt(data, 60)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w15 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        // Expand the message schedule: W[t] = rotl1(W[t-3] xor W[t-8] xor W[t-14] xor W[t-16])
        var w16: Int = w13 xor w8 xor w2 xor w0
        // Rotates left by 1. The bit shifted out at the top (ushr 31) comes back in at bit 0, so
        // for example 0x80000001 becomes 0x00000003.
        w16 = (w16 shl 1) or (w16 ushr 31)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w16 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        // The indices keep the fixed offsets 3, 8, 14 and 16 behind the word being built: 17 minus
        // those offsets gives 14, 9, 3 and 1.
        var w17: Int = w14 xor w9 xor w3 xor w1
        w17 = (w17 shl 1) or (w17 ushr 31)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w17 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w18: Int = w15 xor w10 xor w4 xor w2
        w18 = (w18 shl 1) or (w18 ushr 31)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w18 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        // w19 is the first schedule word that depends on an expanded word (w16) rather than only
        // on words read from data.
        var w19: Int = w16 xor w11 xor w5 xor w3
        w19 = (w19 shl 1) or (w19 ushr 31)
        f = d xor (b and (c xor d)) // Rounds 0-19
        t = (a shl 5 or (a ushr 27)) + f + e + w19 + 0x5A827999
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w20: Int = w17 xor w12 xor w6 xor w4
        w20 = (w20 shl 1) or (w20 ushr 31)
        // Parity function: each result bit is 1 when an odd number of b, c and d have that bit
        // set. With b=1100, c=1010 and d=0110, every bit position has an even count, so the result
        // is 0000.
        f = b xor c xor d // Rounds 20-39
        // A new additive constant for rounds 20 to 39. Its literal fits in an Int, so it is
        // written as it is.
        t = (a shl 5 or (a ushr 27)) + f + e + w20 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w21: Int = w18 xor w13 xor w7 xor w5
        w21 = (w21 shl 1) or (w21 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w21 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w22: Int = w19 xor w14 xor w8 xor w6
        w22 = (w22 shl 1) or (w22 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w22 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w23: Int = w20 xor w15 xor w9 xor w7
        w23 = (w23 shl 1) or (w23 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w23 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w24: Int = w21 xor w16 xor w10 xor w8
        w24 = (w24 shl 1) or (w24 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w24 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w25: Int = w22 xor w17 xor w11 xor w9
        w25 = (w25 shl 1) or (w25 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w25 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w26: Int = w23 xor w18 xor w12 xor w10
        w26 = (w26 shl 1) or (w26 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w26 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w27: Int = w24 xor w19 xor w13 xor w11
        w27 = (w27 shl 1) or (w27 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w27 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w28: Int = w25 xor w20 xor w14 xor w12
        w28 = (w28 shl 1) or (w28 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w28 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w29: Int = w26 xor w21 xor w15 xor w13
        w29 = (w29 shl 1) or (w29 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w29 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        // Each expanded word depends only on words declared above it, so the blocks cannot be
        // reordered. w30, for example, needs w27, w22, w16 and w14 to exist already.
        var w30: Int = w27 xor w22 xor w16 xor w14
        w30 = (w30 shl 1) or (w30 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w30 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w31: Int = w28 xor w23 xor w17 xor w15
        w31 = (w31 shl 1) or (w31 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w31 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w32: Int = w29 xor w24 xor w18 xor w16
        w32 = (w32 shl 1) or (w32 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w32 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w33: Int = w30 xor w25 xor w19 xor w17
        w33 = (w33 shl 1) or (w33 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w33 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w34: Int = w31 xor w26 xor w20 xor w18
        w34 = (w34 shl 1) or (w34 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w34 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w35: Int = w32 xor w27 xor w21 xor w19
        w35 = (w35 shl 1) or (w35 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w35 + 0x6ED9EBA1

        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w36: Int = w33 xor w28 xor w22 xor w20
        w36 = (w36 shl 1) or (w36 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w36 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w37: Int = w34 xor w29 xor w23 xor w21
        w37 = (w37 shl 1) or (w37 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w37 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w38: Int = w35 xor w30 xor w24 xor w22
        w38 = (w38 shl 1) or (w38 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w38 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w39: Int = w36 xor w31 xor w25 xor w23
        w39 = (w39 shl 1) or (w39 ushr 31)
        f = b xor c xor d // Rounds 20-39
        t = (a shl 5 or (a ushr 27)) + f + e + w39 + 0x6ED9EBA1
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w40: Int = w37 xor w32 xor w26 xor w24
        w40 = (w40 shl 1) or (w40 ushr 31)
        // Majority function: a bit is 1 when at least two of b, c and d have it. With b=1100,
        // c=1010 and d=0110, the three ANDs give 1000, 0100 and 0010, and OR-ing them gives 1110.
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        // Subtracting 0x70E44324 is the same modulo 2^32 as adding 0x8F1BBCDC, because the two sum
        // to 0x100000000. Writing it this way keeps the literal in Int range, since the positive
        // form would be a Long.
        t = (a shl 5 or (a ushr 27)) + f + e + w40 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w41: Int = w38 xor w33 xor w27 xor w25
        w41 = (w41 shl 1) or (w41 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w41 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w42: Int = w39 xor w34 xor w28 xor w26
        w42 = (w42 shl 1) or (w42 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w42 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w43: Int = w40 xor w35 xor w29 xor w27
        w43 = (w43 shl 1) or (w43 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w43 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w44: Int = w41 xor w36 xor w30 xor w28
        w44 = (w44 shl 1) or (w44 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w44 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w45: Int = w42 xor w37 xor w31 xor w29
        w45 = (w45 shl 1) or (w45 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w45 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w46: Int = w43 xor w38 xor w32 xor w30
        w46 = (w46 shl 1) or (w46 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w46 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w47: Int = w44 xor w39 xor w33 xor w31
        w47 = (w47 shl 1) or (w47 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w47 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w48: Int = w45 xor w40 xor w34 xor w32
        w48 = (w48 shl 1) or (w48 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w48 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w49: Int = w46 xor w41 xor w35 xor w33
        w49 = (w49 shl 1) or (w49 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w49 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w50: Int = w47 xor w42 xor w36 xor w34
        // The schedule pattern stays the same for all 80 words. Only the round function and
        // constant change at rounds 20, 40 and 60.
        w50 = (w50 shl 1) or (w50 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w50 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w51: Int = w48 xor w43 xor w37 xor w35
        w51 = (w51 shl 1) or (w51 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w51 - 0x70E44324

        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w52: Int = w49 xor w44 xor w38 xor w36
        w52 = (w52 shl 1) or (w52 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w52 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w53: Int = w50 xor w45 xor w39 xor w37
        w53 = (w53 shl 1) or (w53 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w53 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w54: Int = w51 xor w46 xor w40 xor w38
        w54 = (w54 shl 1) or (w54 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w54 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w55: Int = w52 xor w47 xor w41 xor w39
        w55 = (w55 shl 1) or (w55 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w55 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w56: Int = w53 xor w48 xor w42 xor w40
        w56 = (w56 shl 1) or (w56 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w56 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w57: Int = w54 xor w49 xor w43 xor w41
        w57 = (w57 shl 1) or (w57 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w57 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w58: Int = w55 xor w50 xor w44 xor w42
        w58 = (w58 shl 1) or (w58 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w58 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w59: Int = w56 xor w51 xor w45 xor w43
        w59 = (w59 shl 1) or (w59 ushr 31)
        f = b and c or (b and d) or (c and d) // Rounds 40-59
        t = (a shl 5 or (a ushr 27)) + f + e + w59 - 0x70E44324
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w60: Int = w57 xor w52 xor w46 xor w44
        w60 = (w60 shl 1) or (w60 ushr 31)
        // Rounds 60 to 79 reuse the parity function from rounds 20 to 39. Only the additive
        // constant differs.
        f = b xor c xor d // Rounds 60-79
        // Subtracting 0x359D3E2A is the same modulo 2^32 as adding 0xCA62C1D6, because 0x359D3E2A
        // + 0xCA62C1D6 = 0x100000000.
        t = (a shl 5 or (a ushr 27)) + f + e + w60 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w61: Int = w58 xor w53 xor w47 xor w45
        w61 = (w61 shl 1) or (w61 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w61 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w62: Int = w59 xor w54 xor w48 xor w46
        w62 = (w62 shl 1) or (w62 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w62 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w63: Int = w60 xor w55 xor w49 xor w47
        w63 = (w63 shl 1) or (w63 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w63 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w64: Int = w61 xor w56 xor w50 xor w48
        w64 = (w64 shl 1) or (w64 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w64 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w65: Int = w62 xor w57 xor w51 xor w49
        w65 = (w65 shl 1) or (w65 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w65 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w66: Int = w63 xor w58 xor w52 xor w50
        w66 = (w66 shl 1) or (w66 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w66 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w67: Int = w64 xor w59 xor w53 xor w51
        w67 = (w67 shl 1) or (w67 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w67 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w68: Int = w65 xor w60 xor w54 xor w52
        w68 = (w68 shl 1) or (w68 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w68 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w69: Int = w66 xor w61 xor w55 xor w53
        w69 = (w69 shl 1) or (w69 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w69 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w70: Int = w67 xor w62 xor w56 xor w54
        w70 = (w70 shl 1) or (w70 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w70 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w71: Int = w68 xor w63 xor w57 xor w55
        w71 = (w71 shl 1) or (w71 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w71 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w72: Int = w69 xor w64 xor w58 xor w56
        w72 = (w72 shl 1) or (w72 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w72 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w73: Int = w70 xor w65 xor w59 xor w57
        w73 = (w73 shl 1) or (w73 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w73 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w74: Int = w71 xor w66 xor w60 xor w58
        w74 = (w74 shl 1) or (w74 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w74 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w75: Int = w72 xor w67 xor w61 xor w59
        w75 = (w75 shl 1) or (w75 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w75 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w76: Int = w73 xor w68 xor w62 xor w60
        w76 = (w76 shl 1) or (w76 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w76 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w77: Int = w74 xor w69 xor w63 xor w61
        w77 = (w77 shl 1) or (w77 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w77 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        var w78: Int = w75 xor w70 xor w64 xor w62
        w78 = (w78 shl 1) or (w78 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w78 - 0x359D3E2A

        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        a = t

        // The last schedule word uses w76, w71, w65 and w63, which is 79 minus 3, 8, 14 and 16.
        var w79: Int = w76 xor w71 xor w65 xor w63
        w79 = (w79 shl 1) or (w79 ushr 31)
        f = b xor c xor d // Rounds 60-79
        t = (a shl 5 or (a ushr 27)) + f + e + w79 - 0x359D3E2A
        e = d
        d = c
        b = b shl 30 or (b ushr 2)
        c = b
        b = a
        // After round 79, a to e hold the block's output. They are still only local values at this
        // point.
        a = t

        // Adds the block's result into the chaining values with wrapping Int addition. Without
        // this addition, currentVal would never change, so every block would start from the same
        // values and the digest would ignore the message.
        currentVal[0] += a
        currentVal[1] += b
        currentVal[2] += c
        currentVal[3] += d
        currentVal[4] += e
    }

    /**
     * Returns the name supplied by DigestInfo rather than any digest state, so two instances in
     * different states print the same text.
     */
    override fun toString(): String {
        return DigestInfo.name()
    }
}
