package stickers

import com.galteren.app.utils.StickerPackLoader

/**
 * Told which sticker of which pack was tapped in a sticker pack grid.
 */
interface StickerCallback {
    fun onStickerSelected(sticker: StickerPackLoader.Sticker, stickerPack: StickerPackLoader.StickerPack)
}
