package com.galteren.app.utils

import android.content.Context
import android.util.JsonReader
import com.galteren.app.Utils
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

class StickerPackLoader(private val context: Context) {

    companion object

    data class StickerPack(
        val identifier: String,
        val identifierEscaped: String,
        val publisher: String,
        val publisherEmail: String,
        val publisherWebsite: String,
        val privacyPolicyWebsite: String,
        val licenseAgreementWebsite: String,
        val animatedStickerPack: Boolean,
        val size: Int,
        val tray: String,
        val stickers: List<Sticker>?,
        val displayName: String,
        val downloadUrl: String
    )

    data class Sticker(
        val imageFile: String,
        val emoji: List<String>,
        val isAnimatedSticker: Boolean
    )

    /**
     * Looks up a pack by its identifier in the legacy contents.json of the assets folder.
     * Returns null if no pack with that identifier is listed.
     */
    fun findLegacyPack(identifier: String): StickerPack? {
        Utils.omfg("[WARNING] Accessing legacy content.json for pack: $identifier")
        val packs = ArrayList<StickerPack>()
        /**
         * A missing file throws here and is not caught in this method.
         */
        val file = File(File(File(context.filesDir, "assets"), "assets/wasticker"), "contents.json")
        val localInputStream = FileInputStream(file)

        val reader = android.util.JsonReader(InputStreamReader(localInputStream))
        try {
        reader.beginObject()



        while (reader.hasNext()) {
            when (reader.nextName()) {
                "sticker_packs" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        reader.beginObject()
                        var identifier = ""
                        var publisher = ""
                        var publisherEmail = ""
                        var publisherWebsite = ""
                        var privacyPolicyWebsite = ""
                        var licenseAgreementWebsite = ""
                        var animatedStickerPack = false
                        var tray = ""
                        var stickers: List<Sticker>? = null
                        var displayName = ""
                        var downloadUrl = ""



                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "identifier" -> identifier = reader.nextString()
                                "publisher" -> publisher = reader.nextString()
                                "publisher_email" -> publisherEmail = reader.nextString()
                                "publisher_website" -> publisherWebsite = reader.nextString()
                                "privacy_policy_website" -> privacyPolicyWebsite = reader.nextString()
                                "license_agreement_website" -> licenseAgreementWebsite =
                                    reader.nextString()

                                "animated_sticker_pack" -> animatedStickerPack =
                                    reader.nextBoolean()

                                "tray_image_file" -> tray = reader.nextString()
                                "name" -> displayName = reader.nextString()
                                "download_url" -> downloadUrl = reader.nextString()
                                "stickers" -> stickers = readStickers(reader)
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                        packs.add(
                            StickerPack(
                                identifier,
                                "",
                                publisher,
                                publisherEmail,
                                publisherWebsite,
                                privacyPolicyWebsite,
                                licenseAgreementWebsite,
                                animatedStickerPack,
                                stickers?.size ?: 0,
                                tray,
                                stickers,
                                displayName,
                                downloadUrl
                            )
                        )
                    }
                    reader.endArray()
                }

                else -> reader.skipValue()
            }
        }
        reader.endObject()
        } finally {
            reader.close()
        }
        /**
         * Packs are matched in file order, so with duplicate identifiers the first one wins.
         */
        for (i in packs.indices) {
            val pack = packs[i]
            if (pack.identifier == identifier) {
                return pack
            }
        }
        return null
    }

    /**
     * Resolves the tray image file of a sticker pack.
     * @param pack The pack object.
     * @param isDebug If true, returns the path in the developer folder.
     * If false, returns the path in the assets folder.
     */
    fun getPackDirectory(pack: StickerPack, isDebug: Boolean): File {
        return if (isDebug) {
            File(File(context.getExternalFilesDir(null), "dev/wasticker/" + pack.identifier), pack.tray)
        } else {
            File(File(File(context.filesDir, "assets"), "assets/wasticker/" + pack.identifier), pack.tray)
        }
    }

    /**
     * Resolves the file of a single sticker within a pack.
     * @param pack The pack object.
     * @param stickerId The file name of the sticker.
     * @param isDebug If true, returns the path in the developer folder.
     * If false, returns the path in the assets folder.
     */
    fun getStickerFile(pack: StickerPack, stickerId: String, isDebug: Boolean): File {
        return if (isDebug) {
            File(File(context.getExternalFilesDir(null), "dev/wasticker/" + pack.identifier), stickerId)
        } else {
             File(File(File(context.filesDir, "assets"), "assets/wasticker/" + pack.identifier), stickerId)
        }
    }

    /**
     * Parses a sticker pack from its "<packId>.json" manifest.
     * @param packId The pack ID (folder name).
     * @param useLocalDebug If true, loads from the developer folder; otherwise from the assets folder.
     * Falls back to the legacy contents.json if the manifest is missing or unreadable.
     */
    fun loadPack(packId: String, useLocalDebug: Boolean = false): StickerPack? {
        Utils.log("[Sticker] Accessing $packId.json (mode: ${if (useLocalDebug) "LOCAL" else "REMOTE"})")
        val inputStream: FileInputStream = try {
            if (useLocalDebug) {
                // Expected layout is dev/wasticker/<packId>/<packId>.json under the app's external
                // files folder.
                val localFile = File(File(context.getExternalFilesDir(null), "dev/wasticker/" + packId), "$packId.json")
                FileInputStream(localFile)
            } else {
                // Non-debug root is filesDir/assets/assets/wasticker, the same one used by
                // findLegacyPack, getPackDirectory and getStickerFile; change them together.
                val f = File(File(File(context.filesDir, "assets"), "assets/wasticker/$packId"), "$packId.json")
                FileInputStream(f)

            }
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.omfg("[ERROR] $packId.json not found, fallback to legacy...")
            // If contents.json is missing or malformed, null is returned.
            return try {
                findLegacyPack(packId)
            } catch (e2: Exception) {
                e2.printStackTrace()
                null
            }
        }

        try {
            val reader = android.util.JsonReader(InputStreamReader(inputStream))
            // Only the top-level object is read; endObject is never called, so anything after its
            // last member is not checked.
            reader.beginObject()
            var escapedIdentifier = ""
            var publisher = ""
            var publisherEmail = ""
            var publisherWebsite = ""
            var privacyPolicyWebsite = ""
            var licenseAgreementWebsite = ""
            var animatedStickerPack = false
            var size = 0
            var tray = ""
            var stickers: List<Sticker>? = null
            var displayName = ""
            var downloadUrl = ""

            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "identifier_escaped" -> escapedIdentifier = reader.nextString()
                    "publisher" -> publisher = reader.nextString()
                    "publisher_email" -> publisherEmail = reader.nextString()
                    "publisher_website" -> publisherWebsite = reader.nextString()
                    "privacy_policy_website" -> privacyPolicyWebsite = reader.nextString()
                    "license_agreement_website" -> licenseAgreementWebsite = reader.nextString()
                    "animated_sticker_pack" -> animatedStickerPack = reader.nextBoolean()
                    "tray_image_file" -> tray = reader.nextString()
                    "name" -> displayName = reader.nextString()
                    "download_url" -> downloadUrl = reader.nextString()
                    "stickers" -> stickers = readStickers(reader)
                    "size" -> size = reader.nextInt()
                    else -> reader.skipValue()
                }
            }

            return StickerPack(
                identifier = packId,
                identifierEscaped = escapedIdentifier,
                publisher = publisher,
                publisherEmail = publisherEmail,
                publisherWebsite = publisherWebsite,
                privacyPolicyWebsite = privacyPolicyWebsite,
                licenseAgreementWebsite = licenseAgreementWebsite,
                animatedStickerPack = animatedStickerPack,
                size = size,
                tray = tray,
                stickers = stickers,
                displayName = displayName,
                downloadUrl = downloadUrl
            )

        } catch (e: Exception) {
            Utils.omfg("[ERROR] Error reading pack $packId")
            e.printStackTrace()
            // A malformed manifest also falls back to the legacy list, so a pack can load from
            // contents.json even when its own file exists; null if that fails as well.
            return try {
                findLegacyPack(packId)
            } catch (e2: Exception) {
                e2.printStackTrace()
                null
            }
        } finally {
            inputStream.close()
        }
    }


    /**
     * Helper to parse the "stickers" JSON array.
     */
    private fun readStickers(reader: android.util.JsonReader): List<Sticker> {
        val stickers = ArrayList<Sticker>()
        reader.beginArray()
        while (reader.hasNext()) {
            reader.beginObject()
            // A sticker without "image_file" still gets added, with an empty file name.
            var imageFile = ""
            val emojis = ArrayList<String>()
            var isAnimatedSticker = false
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "image_file" -> imageFile = reader.nextString()
                    "emoji" -> {
                        reader.beginArray()
                        // Repeated "emoji" keys add to the same list rather than replacing it.
                        while(reader.hasNext()) { emojis.add(reader.nextString()) }
                        reader.endArray()
                    }
                    "is_animated_sticker" -> isAnimatedSticker = reader.nextBoolean()
                    else -> reader.skipValue()
                }
            }
            stickers.add(Sticker(imageFile, emojis, isAnimatedSticker))
            reader.endObject()
        }
        reader.endArray()
        return stickers
    }

    /**
     * Scans the special "dev" folder for pack subfolders.
     * Every subfolder for which a pack can be loaded is added to the list.
     */
    fun listLocalPacks(): List<StickerPack> {
        val packs = ArrayList<StickerPack>()
        val rootDir = File(context.getExternalFilesDir(null), "dev/wasticker")
        // Creating the folder first lets listFiles return an empty array instead of null on first
        // use; null is still possible on an I/O error, hence the safe call below.
        rootDir.mkdirs() // Ensure it exists
        
        val subDirs = rootDir.listFiles() // Each subdir is a potential pack
        subDirs?.forEach { dir ->
            if (dir.isDirectory) {
                // Try to load the pack manifest inside this folder
                val pack = loadPack(dir.name, useLocalDebug = true)
                // Folders whose pack cannot be found by either route come back null and are left
                // out.
                pack?.let { packs.add(it) }
            }
        }
        return packs
    }
}
