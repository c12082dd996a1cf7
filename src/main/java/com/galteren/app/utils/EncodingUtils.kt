/*
 * Small byte and text helpers; the Base64 pair uses Android's NO_WRAP flag, so encoded output
 * carries no line breaks.
 */
package com.galteren.app.utils

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException

object EncodingUtils {
    
    fun decodeBase64(text: String): ByteArray {
        // Android's decoder throws IllegalArgumentException on malformed input.
        return Base64.decode(text, Base64.NO_WRAP)
    }
    
    fun encodeBase64(data: ByteArray): String {
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }
    
    fun toUtf8Bytes(text: String): ByteArray {
        // The fallback repeats the same UTF-8 conversion
        return try {
            // Kotlin's toByteArray defaults to UTF-8.
            text.toByteArray()
        } catch (e: UnsupportedEncodingException) {
            text.toByteArray()
        }
    }
    
    @Throws(IOException::class)
    fun concat(vararg payload: ByteArray): ByteArray {
        val byteStream = ByteArrayOutputStream()
        for (p in payload) {
            byteStream.write(p)
        }
        val array = byteStream.toByteArray()
        byteStream.flush()
        byteStream.close()
        return array
    }
}
