/*
 * Supplies a LongDigest with a 48-byte output, the Sha384 block size and algorithm name, and a
 * fixed sixteen-value state array; the state getter hands back the one companion array itself, so
 * every instance shares it.
 */
package digest

import hash.HashAlgorithm

class Digest384 : LongDigest() {
    companion object {
        private val initialState = longArrayOf(
            283686952306183L, 579005069656919567L, 1157726452361532951L, 1736447835066146335L,
            2315169217770759719L, 2893890600475373103L, 3472611983179986487L, 4051333365884599871L,
            4630054748589213255L, 5208776131293826639L, 5787497513998440023L, 6366218896703053407L,
            6944940279407666791L, 7523661662112280175L, 8102383044816893559L, 8681104427521506943L
        )
    }

    override val blockLength: Int
        get() = HashAlgorithm.Sha384.instance.blockSize()

    override val digestLength: Int
        get() = 48

    override protected val state: LongArray
        get() = Companion.initialState

    override fun toString(): String {
        return HashAlgorithm.Sha384.instance.algorithmName()
    }
}
