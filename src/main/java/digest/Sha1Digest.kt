/*
 * Computes a SHA-1 digest by keeping a five-word chaining state that each 64-byte block updates.
 * reset allocates the state and seeds it through initHashValues. processBlock then takes one block
 * at a time, runs 80 unrolled compression rounds, and adds the result back into the state.
 * writeResult calls the inherited padMessage first, so whatever padding pushes through
 * processBlock is already in the state, and then writes the five state words as 20 bytes. reset
 * must run before any block is processed or any result is written, because the state array exists
 * only after it.
 */
package digest

import core.hash.HashAlgorithm
import encoding.decodeInt
import encoding.encodeInt

/**
 * A 160-bit hash implementation.
 */
class Sha1Digest : PaddedDigest(false, 8, 0.toByte(), 4) {
  /**
   * Holds five 32-bit chaining words, 160 bits in all. Each processBlock call adds into these
   * words and writeResult serialises them. Because the property is lateinit, reading it before the
   * first reset throws UninitializedPropertyAccessException.
   */
  private lateinit var currentVal: IntArray

  /**
   * The 20 bytes are the five 4-byte words of currentVal, which is exactly the span writeResult
   * fills from its offset.
   */
  override val digestLength: Int
    get() = 20

  /**
   * The value comes from the shared HashAlgorithm entry. processBlock itself always reads bytes 0
   * through 63 of each block it receives, whatever this value is.
   */
  override val blockSize: Int
    get() = HashAlgorithm.SHA1.blockSize

  /**
   * Replaces the state array with a freshly allocated one instead of clearing the old one. After
   * reset returns, nothing from an earlier message carries over into the next digest.
   */
  override fun reset() {
    currentVal = IntArray(5)

    // This call must follow the allocation, because initHashValues writes into currentVal by
    // index.
    initHashValues()
  }

  /**
   * Writes output[offset] through output[offset + 19], so the caller must leave room for 20 bytes
   * from offset.
   */
  override fun writeResult(output: ByteArray, offset: Int) {
    // Padding runs before any word is encoded. Whatever padMessage sends through processBlock is
    // then reflected in currentVal; encoding first would emit the state before the trailing input
    // was absorbed.
    padMessage()

    // Word index maps to byte position as index * 4. Index 0 goes to offset and index 4 to offset
    // + 16, so the five words fill the 20 bytes without overlap, in currentVal order.
    for (index in 0 until 5) {
      encodeInt(currentVal[index], output, offset + index * 4)
    }
  }

  /**
   * Seeds the five chaining words with the fixed SHA-1 initial values. It is called from reset
   * only after the array has been allocated.
   */
  override fun initHashValues() {
    currentVal[0] = 0x67452301
    // Kotlin hex literals above 0x7fffffff are typed as Long, so toInt keeps their low 32 bits as
    // a negative Int with the same bit pattern. 0x67452301 and 0x10325476 fit in an Int and need
    // no conversion.
    currentVal[1] = 0xefcdab89.toInt()
    currentVal[2] = 0x98badcfe.toInt()
    currentVal[3] = 0x10325476
    currentVal[4] = 0xc3d2e1f0.toInt()
  }

  /**
   * Compresses one block into currentVal: a through e start as copies of the state, 80 rounds run
   * fully unrolled, and the working values are added back at the end. data must hold at least 64
   * bytes, since words are decoded from offsets 0 to 60. Int addition wraps silently on overflow,
   * which gives the modulo 2^32 arithmetic the rounds rely on.
   */
  override fun processBlock(data: ByteArray) {
    // These are working copies. currentVal is not written until the final additions, so a failure
    // partway through leaves the state as it was before this block.
    var a = currentVal[0]
    var b = currentVal[1]
    var c = currentVal[2]
    var d = currentVal[3]
    var e = currentVal[4]
    // Holds each round's new a while b through e shift, because the old a is still needed to set
    // b.
    var temp: Int

    // Only 16 schedule words are kept, not 80. Rounds 0 to 15 fill the slots straight from the
    // block, and each later round overwrites the one slot whose old word no round needs any more.
    val w = IntArray(16)

    // Round 0 decodes its message word just before using it. Rounds 0 to 19 use the choose
    // function, which takes c's bit where b is 1 and d's bit where b is 0, with the constant
    // 0x5a827999.
    w[0] = decodeInt(data, 0)
    // Kotlin infix functions share one precedence level and group left to right, so this reads as
    // (b and c) or (b.inv() and d).
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[0] + 0x5a827999
    // Assignments run from e upward so each old value is read before it is overwritten. e takes d,
    // d takes c, c takes b (already rotated left by 30), b takes the old a, and a takes temp. The
    // old e is dropped because it has already been summed into temp.
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    // Rounds 1 to 15 repeat round 0 with the next word. The data offset is always 4 times the slot
    // index, so w[15] comes from bytes 60 to 63.
    w[1] = decodeInt(data, 4)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[1] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    w[2] = decodeInt(data, 8)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[2] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    w[3] = decodeInt(data, 12)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[3] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    w[4] = decodeInt(data, 16)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[4] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    w[5] = decodeInt(data, 20)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[5] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    w[6] = decodeInt(data, 24)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[6] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    w[7] = decodeInt(data, 28)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[7] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    w[8] = decodeInt(data, 32)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[8] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    w[9] = decodeInt(data, 36)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[9] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    w[10] = decodeInt(data, 40)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[10] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    w[11] = decodeInt(data, 44)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[11] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    w[12] = decodeInt(data, 48)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[12] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    w[13] = decodeInt(data, 52)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[13] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    w[14] = decodeInt(data, 56)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[14] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    // This is the last word read from the block; from here on every schedule word is derived from
    // earlier entries of w alone.
    w[15] = decodeInt(data, 60)
    temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[15] + 0x5a827999
    b = b.rotateLeft(30)
    e = d
    d = c
    c = b
    b = a
    a = temp

    // run only scopes mask to the expanded rounds and does not change any value.
    run {
      // And-ing with 15 takes each index mod 16, so the 16 slots act as a ring. Expansion step i
      // is round i + 16 and writes slot i and 15.
      val mask = 0x0f

      // Schedule words are expanded in place, each rotated left by one bit.

      // Rounds 16-19
      w[mask and 0] = (w[(0 + 13) and mask] xor w[(0 + 8) and mask] xor w[(0 + 2) and mask] xor w[0 and mask]).rotateLeft(1)
      // Round 16 uses slot 0, just rebuilt from slots 13, 8, 2 and 0. The choose function and
      // 0x5a827999 stay in use through round 19.
      temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[mask and 0] + 0x5a827999
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      // Step i reads slots (i + 13), (i + 8), (i + 2) and i, all mod 16. For round t = i + 16,
      // these are the words of rounds t - 3, t - 8, t - 14 and t - 16. For i = 1 that means slots
      // 14, 9, 3 and 1, and slot 1 is overwritten only after its old value has gone into the xor.
      w[mask and 1] = (w[(1 + 13) and mask] xor w[(1 + 8) and mask] xor w[(1 + 2) and mask] xor w[1 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[mask and 1] + 0x5a827999
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 2] = (w[(2 + 13) and mask] xor w[(2 + 8) and mask] xor w[(2 + 2) and mask] xor w[2 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[mask and 2] + 0x5a827999
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 3] = (w[(3 + 13) and mask] xor w[(3 + 8) and mask] xor w[(3 + 2) and mask] xor w[3 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b.inv() and d)) + e + w[mask and 3] + 0x5a827999
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      // Rounds 20-39
      w[mask and 4] = (w[(4 + 13) and mask] xor w[(4 + 8) and mask] xor w[(4 + 2) and mask] xor w[4 and mask]).rotateLeft(1)
      // Round 20 switches to a plain xor of b, c and d and to the constant 0x6ed9eba1, both kept
      // through round 39. The schedule step above is the same in every phase.
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 4] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 5] = (w[(5 + 13) and mask] xor w[(5 + 8) and mask] xor w[(5 + 2) and mask] xor w[5 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 5] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 6] = (w[(6 + 13) and mask] xor w[(6 + 8) and mask] xor w[(6 + 2) and mask] xor w[6 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 6] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 7] = (w[(7 + 13) and mask] xor w[(7 + 8) and mask] xor w[(7 + 2) and mask] xor w[7 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 7] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 8] = (w[(8 + 13) and mask] xor w[(8 + 8) and mask] xor w[(8 + 2) and mask] xor w[8 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 8] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 9] = (w[(9 + 13) and mask] xor w[(9 + 8) and mask] xor w[(9 + 2) and mask] xor w[9 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 9] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 10] = (w[(10 + 13) and mask] xor w[(10 + 8) and mask] xor w[(10 + 2) and mask] xor w[10 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 10] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 11] = (w[(11 + 13) and mask] xor w[(11 + 8) and mask] xor w[(11 + 2) and mask] xor w[11 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 11] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 12] = (w[(12 + 13) and mask] xor w[(12 + 8) and mask] xor w[(12 + 2) and mask] xor w[12 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 12] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 13] = (w[(13 + 13) and mask] xor w[(13 + 8) and mask] xor w[(13 + 2) and mask] xor w[13 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 13] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 14] = (w[(14 + 13) and mask] xor w[(14 + 8) and mask] xor w[(14 + 2) and mask] xor w[14 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 14] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 15] = (w[(15 + 13) and mask] xor w[(15 + 8) and mask] xor w[(15 + 2) and mask] xor w[15 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 15] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      // Step 16 wraps around the ring: 29, 24, 18 and 16 mod 16 give slots 13, 8, 2 and 0. Those
      // slots now hold the words of rounds 29, 24, 18 and 16, which are exactly rounds 32 - 3, 32
      // - 8, 32 - 14 and 32 - 16 for round 32.
      w[mask and 16] = (w[(16 + 13) and mask] xor w[(16 + 8) and mask] xor w[(16 + 2) and mask] xor w[16 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 16] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 17] = (w[(17 + 13) and mask] xor w[(17 + 8) and mask] xor w[(17 + 2) and mask] xor w[17 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 17] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 18] = (w[(18 + 13) and mask] xor w[(18 + 8) and mask] xor w[(18 + 2) and mask] xor w[18 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 18] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 19] = (w[(19 + 13) and mask] xor w[(19 + 8) and mask] xor w[(19 + 2) and mask] xor w[19 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 19] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      // Worked case, step 20 (round 36): it reads slots 1, 12, 6 and 4 and writes slot 4. Slot 1
      // was last written at step 17, which is round 33 = 36 - 3, as the schedule requires.
      w[mask and 20] = (w[(20 + 13) and mask] xor w[(20 + 8) and mask] xor w[(20 + 2) and mask] xor w[20 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 20] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 21] = (w[(21 + 13) and mask] xor w[(21 + 8) and mask] xor w[(21 + 2) and mask] xor w[21 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 21] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 22] = (w[(22 + 13) and mask] xor w[(22 + 8) and mask] xor w[(22 + 2) and mask] xor w[22 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 22] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 23] = (w[(23 + 13) and mask] xor w[(23 + 8) and mask] xor w[(23 + 2) and mask] xor w[23 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 23] + 0x6ed9eba1
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      // Rounds 40-59
      w[mask and 24] = (w[(24 + 13) and mask] xor w[(24 + 8) and mask] xor w[(24 + 2) and mask] xor w[24 and mask]).rotateLeft(1)
      // Round 40 uses the majority function, which sets each bit found in at least two of b, c and
      // d; the expression groups as ((b and c) or (b and d)) or (c and d). Subtracting 0x70e44324
      // is the same as adding 0x8f1bbcdc modulo 2^32, and 0x8f1bbcdc does not fit a non-negative
      // Int literal.
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 24] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 25] = (w[(25 + 13) and mask] xor w[(25 + 8) and mask] xor w[(25 + 2) and mask] xor w[25 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 25] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 26] = (w[(26 + 13) and mask] xor w[(26 + 8) and mask] xor w[(26 + 2) and mask] xor w[26 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 26] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 27] = (w[(27 + 13) and mask] xor w[(27 + 8) and mask] xor w[(27 + 2) and mask] xor w[27 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 27] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 28] = (w[(28 + 13) and mask] xor w[(28 + 8) and mask] xor w[(28 + 2) and mask] xor w[28 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 28] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 29] = (w[(29 + 13) and mask] xor w[(29 + 8) and mask] xor w[(29 + 2) and mask] xor w[29 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 29] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 30] = (w[(30 + 13) and mask] xor w[(30 + 8) and mask] xor w[(30 + 2) and mask] xor w[30 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 30] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 31] = (w[(31 + 13) and mask] xor w[(31 + 8) and mask] xor w[(31 + 2) and mask] xor w[31 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 31] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 32] = (w[(32 + 13) and mask] xor w[(32 + 8) and mask] xor w[(32 + 2) and mask] xor w[32 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 32] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 33] = (w[(33 + 13) and mask] xor w[(33 + 8) and mask] xor w[(33 + 2) and mask] xor w[33 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 33] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 34] = (w[(34 + 13) and mask] xor w[(34 + 8) and mask] xor w[(34 + 2) and mask] xor w[34 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 34] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 35] = (w[(35 + 13) and mask] xor w[(35 + 8) and mask] xor w[(35 + 2) and mask] xor w[35 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 35] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 36] = (w[(36 + 13) and mask] xor w[(36 + 8) and mask] xor w[(36 + 2) and mask] xor w[36 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 36] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 37] = (w[(37 + 13) and mask] xor w[(37 + 8) and mask] xor w[(37 + 2) and mask] xor w[37 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 37] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 38] = (w[(38 + 13) and mask] xor w[(38 + 8) and mask] xor w[(38 + 2) and mask] xor w[38 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 38] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 39] = (w[(39 + 13) and mask] xor w[(39 + 8) and mask] xor w[(39 + 2) and mask] xor w[39 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 39] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 40] = (w[(40 + 13) and mask] xor w[(40 + 8) and mask] xor w[(40 + 2) and mask] xor w[40 and mask]).rotateLeft(1)
      // Step 40 (round 56) reads slots 5, 0, 10 and 8 and writes slot 8, still within the majority
      // phase that ends at round 59.
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 40] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 41] = (w[(41 + 13) and mask] xor w[(41 + 8) and mask] xor w[(41 + 2) and mask] xor w[41 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 41] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 42] = (w[(42 + 13) and mask] xor w[(42 + 8) and mask] xor w[(42 + 2) and mask] xor w[42 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 42] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 43] = (w[(43 + 13) and mask] xor w[(43 + 8) and mask] xor w[(43 + 2) and mask] xor w[43 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b and c or (b and d) or (c and d)) + e + w[mask and 43] - 0x70e44324
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      // Rounds 60-79
      w[mask and 44] = (w[(44 + 13) and mask] xor w[(44 + 8) and mask] xor w[(44 + 2) and mask] xor w[44 and mask]).rotateLeft(1)
      // Round 60 returns to the xor of b, c and d through round 79. Subtracting 0x359d3e2a equals
      // adding 0xca62c1d6 modulo 2^32.
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 44] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 45] = (w[(45 + 13) and mask] xor w[(45 + 8) and mask] xor w[(45 + 2) and mask] xor w[45 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 45] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 46] = (w[(46 + 13) and mask] xor w[(46 + 8) and mask] xor w[(46 + 2) and mask] xor w[46 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 46] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 47] = (w[(47 + 13) and mask] xor w[(47 + 8) and mask] xor w[(47 + 2) and mask] xor w[47 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 47] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 48] = (w[(48 + 13) and mask] xor w[(48 + 8) and mask] xor w[(48 + 2) and mask] xor w[48 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 48] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 49] = (w[(49 + 13) and mask] xor w[(49 + 8) and mask] xor w[(49 + 2) and mask] xor w[49 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 49] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 50] = (w[(50 + 13) and mask] xor w[(50 + 8) and mask] xor w[(50 + 2) and mask] xor w[50 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 50] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 51] = (w[(51 + 13) and mask] xor w[(51 + 8) and mask] xor w[(51 + 2) and mask] xor w[51 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 51] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 52] = (w[(52 + 13) and mask] xor w[(52 + 8) and mask] xor w[(52 + 2) and mask] xor w[52 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 52] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 53] = (w[(53 + 13) and mask] xor w[(53 + 8) and mask] xor w[(53 + 2) and mask] xor w[53 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 53] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 54] = (w[(54 + 13) and mask] xor w[(54 + 8) and mask] xor w[(54 + 2) and mask] xor w[54 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 54] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 55] = (w[(55 + 13) and mask] xor w[(55 + 8) and mask] xor w[(55 + 2) and mask] xor w[55 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 55] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 56] = (w[(56 + 13) and mask] xor w[(56 + 8) and mask] xor w[(56 + 2) and mask] xor w[56 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 56] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 57] = (w[(57 + 13) and mask] xor w[(57 + 8) and mask] xor w[(57 + 2) and mask] xor w[57 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 57] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 58] = (w[(58 + 13) and mask] xor w[(58 + 8) and mask] xor w[(58 + 2) and mask] xor w[58 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 58] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 59] = (w[(59 + 13) and mask] xor w[(59 + 8) and mask] xor w[(59 + 2) and mask] xor w[59 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 59] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 60] = (w[(60 + 13) and mask] xor w[(60 + 8) and mask] xor w[(60 + 2) and mask] xor w[60 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 60] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 61] = (w[(61 + 13) and mask] xor w[(61 + 8) and mask] xor w[(61 + 2) and mask] xor w[61 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 61] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 62] = (w[(62 + 13) and mask] xor w[(62 + 8) and mask] xor w[(62 + 2) and mask] xor w[62 and mask]).rotateLeft(1)
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 62] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp

      w[mask and 63] = (w[(63 + 13) and mask] xor w[(63 + 8) and mask] xor w[(63 + 2) and mask] xor w[63 and mask]).rotateLeft(1)
      // Step 63 is round 79, the last one. Its value of slot 15 is used only here, and w is
      // discarded when the method returns.
      temp = a.rotateLeft(5) + (b xor c xor d) + e + w[mask and 63] - 0x359d3e2a
      b = b.rotateLeft(30)
      e = d
      d = c
      c = b
      b = a
      a = temp
    }

    // Feed-forward: the working values are added to the chaining state, wrapping on overflow,
    // instead of replacing it. Each addition touches its own slot, so their order does not matter.
    // The next processBlock call or writeResult sees the updated words.
    currentVal[0] += a
    currentVal[1] += b
    currentVal[2] += c
    currentVal[3] += d
    currentVal[4] += e
  }

  /**
   * @return A String representing the hash algorithm.
   */
  override fun toString(): String = HashAlgorithm.SHA1.algorithmName
}
