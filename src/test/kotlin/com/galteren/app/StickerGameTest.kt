/*
 * Runs the sticker and game features end to end under Robolectric. Each test starts the app
 * against the shared forum server, opens a fragment or activity, and then waits with waitUntil,
 * because downloads and API calls finish on background threads while results are posted to the
 * main looper. Results are read back through Robolectric shadows: intents the app started, the
 * WebView's registered JavaScript bridge, its last loaded URL and last evaluated script, and
 * toasts. The sticker tests check the unzipped files and the enable-pack intent. The hub test
 * drives the page bridge and link handling, and the game test follows a login token into the game
 * URL and its custom-scheme commands.
 */
package com.galteren.app

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.activity.FullScreenGameActivity
import com.galteren.app.activity.MainActivity
import com.galteren.app.activity.WAStickerPickerActivity
import com.galteren.app.api.AuthApi
import com.galteren.app.fragment.StickerDownloadFragment
import com.galteren.app.fragment.StickerHubFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StickerGameTest {
    /**
     * Reading the server here makes sure it is running before the app sends any request. It is a
     * single lazily started instance, shared by every test class in the JVM.
     */
    private val server = TestServer.server
    /**
     * Both sticker tests expect this action on the intent that the app starts for a result to
     * offer a pack.
     */
    private val enable = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"

    @Test
    fun stickerDownloadUnzipsPackAndAsksWhatsApp() {
        // The install link's route (MasterActivity.loadFirstView) sits behind isInternalLink, whose
        // blank host literals take every link; the fragment is opened as that route opens it.
        val app = startApp()
        app.switchFragmentTo(StickerDownloadFragment.newInstance("pack1", server.baseUrl() + "files/stickers/whatsapp/pack1.zip"))
        // The zip is downloaded and unpacked off the main thread, so the test polls until the
        // start-for-result request appears. Peeking leaves the request queued, so the next line
        // can take it.
        waitUntil { shadowOf(app).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(app).nextStartedActivityForResult
        assertEquals(enable, asked.intent.action)
        assertEquals("pack1", asked.intent.getStringExtra("sticker_pack_id"))
        // Only the id and the URL were passed in, so this name has to come from the downloaded
        // pack itself.
        assertEquals("基本貼圖", asked.intent.getStringExtra("sticker_pack_name"))
        // The path under the app's files directory is nested as assets/assets. The first sticker
        // file being there shows that the zip was unpacked.
        assertTrue(File(app.filesDir, "assets/assets/wasticker/pack1/01.png").isFile)
    }

    @Test
    fun stickerPickerShowsPacksOnDiskAndAddsOneToWhatsApp() {
        startApp()
        // The test unpacks the pack by hand into dev/wasticker under external files, so the picker
        // sees a pack on disk without going through the download flow.
        val dir = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dev/wasticker/pack1").apply { mkdirs() }
        java.util.zip.ZipInputStream(java.net.URL(server.baseUrl() + "files/stickers/whatsapp/pack1.zip").openStream()).use { z ->
            generateSequence { z.nextEntry }.forEach { File(dir, it.name).writeBytes(z.readBytes()) }
        }
        // A folder with no pack in it, and no legacy list to fall back on: it is left out.
        File(dir.parentFile, "empty").mkdirs()
        // With this list removed, only the folders on disk decide which packs the picker shows.
        File(RuntimeEnvironment.getApplication().filesDir, "assets/assets/wasticker/contents.json").delete()
        val picker = Robolectric.buildActivity(WAStickerPickerActivity::class.java).setup().get()
        val pack = picker.supportFragmentManager.fragments.single().requireView() as RecyclerView
        // Three children is the count the list reaches once pack1 is loaded and the empty folder
        // is left out. The tap below treats child 1 as pack1's row.
        waitUntil { pack.childCount == 3 }
        pack.getChildAt(1).findViewById<View>(R.id.thumbnail).performClick()
        val preview = picker.findViewById<RecyclerView>(R.id.preview)
        // The preview fills asynchronously after the thumbnail tap, and a single item is expected
        // for this pack.
        waitUntil { preview.adapter!!.itemCount == 1 }
        picker.findViewById<View>(R.id.btn_addToWhatsApp).performClick()
        val asked = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(enable, asked.action)
        assertEquals("pack1", asked.getStringExtra("sticker_pack_id"))
    }

    @Test
    fun stickerHubPageBridge() {
        val app = startApp()
        var installed = ""
        // The listener stands in for the real install path, so the test sees exactly what the page
        // bridge passes on: identifier and URL, joined by a space.
        val hub = StickerHubFragment.newInstance().apply {
            callback = object : StickerHubFragment.StickerInstallListener {
                override fun install(identifier: String, downloadURL: String) { installed = "$identifier $downloadURL" }
            }
        }
        app.switchFragmentTo(hub)
        waitUntil { hub.view != null }
        val web = (hub.requireView().findViewById<android.view.ViewGroup>(R.id.webViewContainer)).getChildAt(0) as android.webkit.WebView
        // The WebView starts hidden and is expected to show only after the page reports that it is
        // ready.
        assertEquals(View.INVISIBLE, web.visibility)
        val bridge = shadowOf(web).getJavascriptInterface("android")
        // The shadow returns the bridge as a plain object, so its methods are reached by
        // reflection under the names the page script uses.
        bridge.javaClass.getMethod("onJsReady").invoke(bridge)
        waitUntil { web.visibility == View.VISIBLE }
        // Once the page is ready, the app pushes the device id into it through evaluated script.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("window.setDeviceId("))
        bridge.javaClass.getMethod("InstallWhatsappSticker", String::class.java, String::class.java).invoke(bridge, "pack1", "u")
        waitUntil { installed == "pack1 u" }
        // A true return means the client handled the mailto link itself, by starting an activity
        // whose data is the same URI.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mailto:a@example.com"))
        assertEquals("mailto:a@example.com", shadowOf(app).nextStartedActivity.data.toString())
        val window = web.WebViewTransport()
        // The client is given a message whose obj is a WebViewTransport, and is expected to put a
        // new WebView into it, which window.webView then reads.
        shadowOf(web).webChromeClient!!.onCreateWindow(web, false, true, android.os.Message.obtain(android.os.Handler(app.mainLooper)).apply { obj = window })
        // With this flag set, starting an activity that nothing resolves throws, which drives the
        // app into its no-app toast.
        shadowOf(app.application).checkActivities(true) // no app opens the link below
        shadowOf(window.webView).webViewClient.shouldOverrideUrlLoading(window.webView, "https://nothing.example/")
        assertEquals("未找到支援的應用程式", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun gameGetsTokenAndRunsItsSchemeCommands() {
        server.addUser("gamer@example.com", "pw-gamer", "玩家")
        // Logging in through the API first leaves a session that the game button can turn into a
        // token. A success value of 1 means the login worked.
        assertEquals(1, AuthApi().login("gamer@example.com", "pw-gamer", "").success)
        val app = startApp()
        // MainActivity is a fragment inside MasterActivity, so it is picked out of the fragment
        // list.
        app.supportFragmentManager.fragments.filterIsInstance<MainActivity>().single().binding.navGame.performClick()
        val started = shadowOf(app).nextStartedActivity
        // The intent that the game button started is fed into a real activity controller, so the
        // game screen actually runs.
        val game = Robolectric.buildActivity(FullScreenGameActivity::class.java, started).setup().get()
        val web = FullScreenGameActivity.getWebView(game)!!
        // The token arrives from a background request before the game URL is loaded. Waiting for
        // token= in the URL covers both steps.
        waitUntil { shadowOf(web).lastLoadedUrl?.contains("token=") == true }
        val url = Uri.parse(shadowOf(web).lastLoadedUrl)
        assertEquals("玩家", url.getQueryParameter("username"))
        // Only the token's length is checked, because a new token is issued on each login.
        assertEquals(48, url.getQueryParameter("token")!!.length)
        val client = shadowOf(web).webViewClient
        client.shouldOverrideUrlLoading(web, "lihkggame://showad")
        // No ad can load in a test, so the page is told of the failure through adDidFail.
        waitUntil { shadowOf(web).lastEvaluatedJavascript == "window.adDidFail()" }
        client.shouldOverrideUrlLoading(web, "lihkggame://github?https://example.com/x")
        // The github command opens the part after the question mark as a link, inside a chooser
        // intent whose EXTRA_INTENT carries the URL.
        assertEquals("https://example.com/x", shadowOf(game).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString())
        val png = java.io.ByteArrayOutputStream().also { android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // A real 2x2 PNG is sent as a base64 data URL, which the screencap command must decode
        // before sharing.
        val shot = "lihkggame://screencap?data:image/png;base64," + android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP)
        client.shouldOverrideUrlLoading(web, shot) // asks for the storage permission first
        shadowOf(game.application).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
        client.shouldOverrideUrlLoading(web, shot)
        val shared = mutableListOf<Intent>()
        // Started intents are collected as they appear, so that none is lost while the test waits
        // for the chooser.
        waitUntil { shadowOf(game).nextStartedActivity?.let { shared += it }; shared.any { it.action == Intent.ACTION_CHOOSER } }
        Thread.sleep(500); idle()
        // After the extra wait, a late second share would be collected here, which the count below
        // rules out.
        generateSequence { shadowOf(game).nextStartedActivity }.forEach { shared += it }
        assertEquals(1, shared.count { it.action == Intent.ACTION_CHOOSER }) // shared once, after the grant
        client.shouldOverrideUrlLoading(web, "lihkggame://quit")
        assertTrue(game.isFinishing)
    }
}
