/*
 * Flattens an HTML post body into single-line plain text and overlays image spans on its emoji
 * markers. Quotes, tags and extra whitespace are removed and a few entities are decoded. Each
 * matching marker is resolved to a file under AppController.dataFilesDir and gets an animated span
 * for GIFs or a static one otherwise. Drawables are cached in the caller's weak maps by a stable
 * id of the file path, so repeated calls share them.
 */
package com.galteren.app.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.DisplayMetrics
import com.galteren.app.AppController
import com.galteren.app.obj.span.LimojiAnimatedImageSpan
import com.galteren.app.obj.span.LimojiImageSpan
import com.galteren.pip_player.Utils
import java.io.File
import java.io.InputStream
import java.util.WeakHashMap
import java.util.regex.Pattern

object HtmlEmojiParser {

    fun toSpannable(context: Context?, input: String, limojiCacheMap: WeakHashMap<Int, BitmapDrawable>,
                    gifCaches: WeakHashMap<Int, MultiCallbackGifDrawable>?): SpannableStringBuilder {
        var content = input.let {
            var text = it
            // Removes the innermost quotes until none is left, so a nested quote goes whole and the
            // author's text between two quotes stays. The loop stops once no quote is closed.
            val innermost = Regex("<blockquote>(?:(?!<blockquote>).)*?</blockquote>", RegexOption.DOT_MATCHES_ALL)
            while (innermost.containsMatchIn(text)) {
                text = text.replace(innermost, "")
            }
            text
        }
        // An img tag whose src comes first and which has hkgmoji after it becomes a marker, minus
        // one leading slash, e.g. src="/assets/a.gif" gives &li@assets/a.gif@li&; this must run
        // first, since the next rule turns every other img into the placeholder character and the
        // one after drops all remaining tags.
        content = content
                .replace("""<img src=\"/?([^"]*)\"[^>]*hkgmoji[^>]*>""".toRegex(),
                        "&li@$1@li&")
                .replace("""<img[^>]*>""".toRegex(), "\uD83D\uDDBC")
                .replace("""<[^>]*>""".toRegex(), "")
                .replace("""[\r\n]""".toRegex(), " ")
                .trim()
                .replace("\\s+".toRegex(), " ")
                .trim()
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#039;", "'")

        val spanned = SpannableStringBuilder(content)
        // Only markers whose path starts with assets/ and ends in a dot plus at least three
        // lowercase letters match; any other marker stays as plain text.
        val pattern = Pattern.compile("&li@(assets\\/.+?(\\.[a-z]{3,}))@li&")
        val matcher = pattern.matcher(content)

        val foundEmojiList = mutableListOf<String>()

        while(matcher.find()) {
            val emoticon = matcher.group(1) ?: continue
            // The span covers the whole marker, so the marker characters stay in the text and the
            // image is drawn in their place.
            val start = matcher.start(0)
            val end = matcher.end(0)
            val fileStart = matcher.start(1)
            val fileEnd = matcher.end(1)
            foundEmojiList.add(emoticon)

            val file = File(AppController.dataFilesDir, emoticon)
            val absolutePath = file.absolutePath
            val isGif = absolutePath.endsWith(".gif")
            val idHash = HashUtils.stableId(file.path.toString())
            val uri = Uri.fromFile(file)

            // Spans are only built when both a context and a gif cache are available
            if (gifCaches == null || context == null) {
                // The raw marker then stays visible in the returned text.
                continue
            }

            if (isGif) {
                val gif = if(!gifCaches.containsKey(idHash)) {
                    val g = MultiCallbackGifDrawable(context.contentResolver, uri).apply {
                        setBounds(0, 0, Utils.dip(context, intrinsicWidth), Utils.dip(context, intrinsicHeight))
                    }
                    gifCaches[idHash] = g
                    g
                }else {
                    gifCaches[idHash]
                }
                // A weak map entry can vanish between containsKey and the lookup, so this may be
                // null and the marker then gets no span; the static branch below behaves the same.
                if (gif != null) {
                    spanned.setSpan(LimojiAnimatedImageSpan(context, gif), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } else {
                val drawable = if(!limojiCacheMap.containsKey(idHash)) {
                    val istream: InputStream? = context.contentResolver?.openInputStream(uri)
                    val options = BitmapFactory.Options().apply {
                        // Decoding from the default 160 dpi to the screen density scales the
                        // bitmap, e.g. a 24 px image becomes 72 px at 480 dpi.
                        inScreenDensity = AppController.displayMetrics.densityDpi
                        inTargetDensity = AppController.displayMetrics.densityDpi
                        inDensity = DisplayMetrics.DENSITY_DEFAULT
                    }
                    val bm = BitmapFactory.decodeStream(istream, null, options)
                    istream?.close()
                    val bmpDrawable = BitmapDrawable(context.resources, bm)
                    bmpDrawable.setBounds(0, 0, bmpDrawable.intrinsicWidth, bmpDrawable.intrinsicHeight)
                    limojiCacheMap[idHash] = bmpDrawable
                    bmpDrawable
                }else {
                    limojiCacheMap[idHash]
                }
                if (drawable != null) {
                    spanned.setSpan(LimojiImageSpan(context, drawable), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        // "&amp;" is decoded only after the markers are matched, so typed text never forms one.
        var amp = spanned.indexOf("&amp;")
        // Searching resumes one past the inserted &, so "&amp;amp;" becomes "&amp;" rather than
        // "&"; each replacement shortens the text by 4 and moves later spans with it.
        while (amp >= 0) {
            spanned.replace(amp, amp + 5, "&")
            amp = spanned.indexOf("&amp;", amp + 1)
        }
        return spanned
    }

}
