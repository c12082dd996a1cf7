/*
 * Finishes a GeneralDigest's input with a pad byte, zero fill and the message bit count, feeding
 * them through updateByte and updateBytes so the total input ends on a block boundary.
 */
package digest

import codec.BigEndianCodec

abstract class PaddedDigest : GeneralDigest {
    private val littleEndianLength: Boolean
    private val buffer: ByteArray
    private val padByte: Byte

    protected fun padMessage() {
        val pending = bufferedByteCount()
        val blockSize = blockLength
        val m = processedBlockCount()
        val blockBytes = blockSize * m
        // For example, two processed 64-byte blocks plus 10 pending bytes give (128 + 10) * 8 =
        // 1104 bits.
        val bitLength = (blockBytes + pending) * 8L
        val lengthBytes: ByteArray = this.buffer
        val length = lengthBytes.size
        if (this.littleEndianLength) {
            BigEndianCodec.intToLittleEndian(bitLength.toInt(), lengthBytes, 0)
            BigEndianCodec.intToLittleEndian((bitLength ushr 32).toInt(), this.buffer, 4)
        } else {
            BigEndianCodec.intToBigEndian((bitLength ushr 32).toInt(), lengthBytes, length - 8)
            BigEndianCodec.intToBigEndian(bitLength.toInt(), this.buffer, length - 4)
        }
        // Round up to the block boundary so the pad byte, zero fill and length field end exactly on it
        val paddedEnd = (pending + length + blockSize) and (blockSize - 1).inv()
        // The mask needs a power-of-two blockSize: with 64, length 8 and pending 10, 82 masks to
        // 64, leaving 45 zeros; pending 56 gives 128 and 63 zeros.
        val zeroCount = paddedEnd - length - pending - 1
        updateByte(this.padByte)
        var index = 0
        while (index < zeroCount) {
            index++
            updateByte(0.toByte())
        }
        updateBytes(this.buffer)
    }

    constructor(littleEndianLength: Boolean, byteLength: Int, padByte: Byte = (-128).toByte()) {
        this.littleEndianLength = littleEndianLength
        this.padByte = padByte
        this.buffer = ByteArray(byteLength)
    }
}
