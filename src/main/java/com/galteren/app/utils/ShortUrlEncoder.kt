/*
 * Turns ids into short-link paths and back using bijective base-N strings, whose digits run 1..N
 * with no zero digit. With flag above 0, baseValue and suffix are joined as decimal text, encoded
 * in the mixed alphabet, and one trailing upperAlphabet letter records the suffix length and flag.
 */
package com.galteren.app.utils

import com.galteren.app.Utils
import kotlin.math.floor
import kotlin.math.pow

class ShortUrlEncoder {
    private val lowerAlphabet = "abcdefghijkmnopqrstuvwxyz"
    private val upperAlphabet = "STUVWXYZ"
    private val mixedAlphabet = "$lowerAlphabet${"ABCDEFGHJKLMNOPQR"}"
	
	private fun parseBaseNumber(code: String, alphabet: String): Long {
		var value = 0L
		var place = code.length - 1
		for (i in code.indices) {
			value += alphabet.length.toDouble()
				.pow(place)
				.times(alphabet.indexOf(code[i]) + 1)
				.toLong()
			place--
		}
		return value
	}
	
	private fun toBaseString(value: Long, alphabet: String): String {
		var result = ""
		var v = value
		while (v > 0) {
			// Taking v - 1 maps digits to 1..N; in base 25, 26 gives "aa", which parseBaseNumber
			// reads back as 25 + 1 = 26. Zero gives an empty string.
			val remain = (v - 1) % alphabet.length
			result = "${alphabet[remain.toInt()]}$result"
			v = floor((v - remain).toDouble() / alphabet.length).toLong()
		}
		return result
	}
	
	fun buildShortUrl(baseValue: Int, flag: Int, suffix: Int): String {
		return if (flag > 0) {
			// For example, suffix 45 with flag 2 gives (2 - 1) shl 1 or 1 = 3, the letter V, and
			// decoding V yields length 2 and flag 2. The index stays 0 to 7 and decodes back only
			// for suffixes of 1 to 4 digits and flags 1 or 2.
			val tail = (suffix.toString().length - 1 shl 1) or (flag - 1)
			Utils.getShorternWebBaseUrl() + toBaseString(("$baseValue$suffix").toLong(), mixedAlphabet) + upperAlphabet[tail]
		} else {
			Utils.getShorternWebBaseUrl() + toBaseString(baseValue.toString().toLong(), lowerAlphabet)
		}
	}
	
	fun decodeShortUrl(hash: String): ShortUrlCode? {
		val tail = hash[hash.length - 1]
		val hasFlagAtSuffix = upperAlphabet.indexOf(tail)
		return if (hasFlagAtSuffix > -1) {
			val siteId = (hasFlagAtSuffix shr 1) + 1
			val flag = (hasFlagAtSuffix and 1) + 1
			val tmp = hash.substring(0, hash.length - 1)
			val sourceHash = parseBaseNumber(tmp, mixedAlphabet).toString()
			// Returns null when the digits are too few to leave an id before the suffix.
			if (sourceHash.length > siteId) {
				val suffix = sourceHash.substring(sourceHash.length - siteId).toInt()
				val id = sourceHash.substring(0, sourceHash.length - siteId).toInt()
				ShortUrlCode(id, flag, suffix)
			} else null
		} else ShortUrlCode(parseBaseNumber(hash, lowerAlphabet).toInt())
	}

	class ShortUrlCode(val baseValue: Int = 0,
	                   val flag: Int = 0,
	                   val suffix: Int = -1
	)
}
