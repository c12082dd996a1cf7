package com.galteren.app.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

@Suppress("NAME_SHADOWING")
object HashUtils {
    fun encryptAes(key: ByteArray, iv: IvParameterSpec, payload: ByteArray): ByteArray {
         val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), iv)
        return cipher.doFinal(payload)
    }

    fun crc32Checksum(text: String): Int {
         val crc32 = CRC32()
        val data = EncodingUtils.toUtf8Bytes(text)
        crc32.update(data)
        var check = crc32.value
        while (check >= Int.MAX_VALUE) {
            check /= 2
        }
        return check.toInt()
    }

    fun decryptAes(key: String, crypted: String, prefKey: String): String {
         val iv: IvParameterSpec = AppSettings.getString2("${prefKey}_IV", "").let { iv ->
            when {
                iv.isEmpty() -> IvParameterSpec(ByteArray(16))
                else -> IvParameterSpec(hexToBytes(iv))
            }
        }
        val seed = hexToBytes(key)
        val secretKey = SecretKeySpec(seed, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv)
        return String(cipher.doFinal(Base64.decode(crypted, Base64.DEFAULT)))
    }

    fun encodeHex(data: ByteArray, toDigits: CharArray): CharArray {
        val l = data.size
        val out = CharArray(l shl 1)
        var i = 0
        var j = 0
        while (i < l) {
            out[j++] = toDigits[(240 and data[i].toInt()).ushr(4)]
            out[j++] = toDigits[15 and data[i].toInt()]
            i++
        }
        return out
    }

    fun toHexString(data: ByteArray, toLowerCase: Boolean = true): CharArray = encodeHex(data, if (toLowerCase) HEX_DIGITS_LOWER else HEX_DIGITS_UPPER)

    fun encryptAesStoringIv(key: String, clearText: String, prefKey: String = ""): String {
         val iv : IvParameterSpec = when {
            prefKey.isEmpty() -> {
                ByteArray(16)
            }
            else -> {
                 val ivBytes = ByteArray(16)
                SecureRandom().nextBytes(ivBytes)
                AppSettings.edit2().putString("${prefKey}_IV", String(toHexString(ivBytes))).apply()
                ivBytes
            }
        }.let { IvParameterSpec(it) }
        val seed = hexToBytes(key)
        val secretKey = SecretKeySpec(seed, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val clearTextBytes = clearText.toByteArray()
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv)
        return Base64.encodeToString(cipher.doFinal(clearTextBytes), Base64.DEFAULT).replace("\n", "")
    }

    fun getMessageDigest(algorithm: String): MessageDigest {
        return try {
            MessageDigest.getInstance(algorithm)
        } catch (ex: NoSuchAlgorithmException) {
            throw IllegalArgumentException(ex)
        }
    }

    fun hexToBytes(raw: String): ByteArray {
         val length = raw.length
        val data = ByteArray(length / 2)
        var i = 0
        while (i < length) {
            var end = i + 2
            if (end > length) {
                end = length - 1
            }
            data[i / 2] = raw.substring(i, end).toInt(16).toByte()
            i += 2
        }
        return data
    }

    fun hmacSha256(key: ByteArray, payload: ByteArray): ByteArray {
         val mac = Mac.getInstance(HMAC_SHA256_ALGORITHM)
        mac.init(SecretKeySpec(key, HMAC_SHA256_ALGORITHM))
        return mac.doFinal(payload)
    }

    fun encryptHybrid(payload: String, publicKeyRaw: String, i: Int = 1): String {
         val a = intArrayOf(i)
         val key3 = String(a, 0, 1)
        // Generate random AES keys
         val generator = KeyGenerator.getInstance("AES")
        generator.init(256)
        val originalKey = generator.generateKey()
        generator.init(256)
        val secondKey = generator.generateKey()
        generator.init(128)
        val ivBytes = generator.generateKey().encoded

        // Encrypt both random keys with the RSA public key
        val publicKeyBytes = EncodingUtils.decodeBase64(publicKeyRaw)
        val encryptedKeys: ByteArray = rsaEncrypt(
            publicKeyBytes,
            EncodingUtils.concat(originalKey.encoded, secondKey.encoded)
        )
        val aesKey = hmacSha256(originalKey.encoded, encryptedKeys)
        val macKey = hmacSha256(secondKey.encoded, encryptedKeys)

        // Encrypt the payload with the derived AES key
        val encryptedPayload: ByteArray = encryptAes(
            aesKey,
            IvParameterSpec(ivBytes),
            payload.toByteArray()
        )

        val message = EncodingUtils.concat(key3.toByteArray(), encryptedKeys, ivBytes, encryptedPayload)
        // The message is followed by its HMAC
        return EncodingUtils.encodeBase64(EncodingUtils.concat(message, hmacSha256(macKey, message)))
    }

    fun md5Hex(text: String): String {
         return String(toHexString(md5Digest(EncodingUtils.toUtf8Bytes(text))))
    }

    fun md5Digest(data: ByteArray): ByteArray {
         val digest = getMessageDigest(MD5_ALGORITHM)
        val hash = digest.digest(data)
        return hash
    }

    fun rsaEncrypt(keyBytes: ByteArray, payload: ByteArray): ByteArray {
         val x509EncodedKeySpec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance(RSA_ALGORITHM)
        val publicKey: PublicKey = keyFactory.generatePublic(x509EncodedKeySpec)
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            publicKey,
            OAEPParameterSpec(
                SHA256_ALGORITHM, "MGF1",
                MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT
            )
        )
        return cipher.doFinal(payload)
    }


    fun sha1Hex(text: String): String {
         return String(toHexString(sha1Digest(EncodingUtils.toUtf8Bytes(text))))
    }

    fun sha1Digest(data: ByteArray): ByteArray {
         val digest = getMessageDigest(SHA1_ALGORITHM).digest(data)
        return digest
    }

    fun sha256Hex(text: String): String {
         return String(toHexString(sha256Digest(EncodingUtils.toUtf8Bytes(text))))
    }

    fun sha256Digest(data: ByteArray): ByteArray {
         val digest = getMessageDigest(SHA256_ALGORITHM).digest(data)
        return digest
    }

    // Names the callers use for the members above
    fun hash(text: String): String = sha256Hex(text)
    fun sha1(text: String): String = sha1Hex(text)
    fun encode(text: String): String = sha1Hex(text)
    fun toDeviceId(text: String): String = sha1Hex(text)
    fun stableId(text: String): Int = crc32Checksum(text)
    fun toHex(data: ByteArray): CharArray = toHexString(data)

    /**
     * The activity log sealed for the server with its public key (config.pub, kept as "hypub");
     * null when either is missing.
     */
    fun hashSegment(publicKey: String, payload: String?): String? =
        if (payload.isNullOrEmpty() || publicKey.isEmpty()) null else encryptHybrid(payload, publicKey)

    private const val MD5_ALGORITHM = "MD5"
    private const val SHA1_ALGORITHM = "SHA-1"
    private const val SHA256_ALGORITHM = "SHA-256"
    private const val RSA_ALGORITHM = "RSA"
    private const val AES_ALGORITHM = "AES"
    private const val HMAC_SHA256_ALGORITHM = "HmacSHA256"
    private val HEX_DIGITS_LOWER = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
    private val HEX_DIGITS_UPPER = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
}
