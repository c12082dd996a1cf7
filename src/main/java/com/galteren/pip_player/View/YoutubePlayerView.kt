/*
 * Embeds a YouTube player in a WebView by filling an HTML template with the video id, start offset
 * and controls value, then loading it under a youtube.com base URL. The page's script calls back
 * into Kotlin through the object registered as AndroidHook. That object forwards ready, play,
 * error, end, progress and PiP/full-screen requests to an optional YoutubePlayerCallback. In the
 * other direction, Kotlin drives the page with evalJS, which posts calls such as play() or
 * seekTo() to the main thread. The WebView stays transparent until a play event fades it in and
 * removes the loading spinner; that spinner and the scroll container are added 500 ms after
 * construction, and destroy() tears the WebView down and clears the callback.
 */
package com.galteren.pip_player.View

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import com.galteren.app.R
import com.galteren.pip_player.Utils

/**
 * The videoId fills both the page's initial video and the id sent back on errors; start becomes
 * the player's start offset; control is written into the controls player variable and also decides
 * touch interception.
 */
class YoutubePlayerView(context: Context, val videoId: String, start: Int, control: Int) : FrameLayout(context) {
    interface YoutubePlayerCallback {
        fun onReady(view: YoutubePlayerView)
        fun onPlay(view: YoutubePlayerView)
        fun onPrepareFullScreen(time: Int)
        fun onPreparePip(time: Int)
        fun onError(view: YoutubePlayerView, videoId: String)
        fun onEnd()
        fun onProgress(duration: Int, time: Int, percent: Int)
    }

    private var webView: WebView? = null
    private var callback: YoutubePlayerCallback? = null

    /**
     * True only when control is 0; onInterceptTouchEvent then takes every touch so none reach the
     * WebView.
     */
    private var shouldInterceptTouch: Boolean = false

    /**
     * Last playback time reported by the page's progress timer, starting at 0 before any tick
     * arrives.
     */
    val progress: Int
        get() = currentProgress

    private var currentProgress: Int = 0

    /**
     * Filled by String.format in init. The two %s receive the escaped video id (for lastVideoId
     * and videoId) and the two %d receive start and control, in that order, while %% yields a
     * literal percent sign. On state 1 the script restarts a one-second timer reporting duration,
     * current time and percent, so 50 of 200 gives 25. On state 0 it rewinds to 0, pauses again
     * after 500 ms, reports the end and stops the timer.
     */
    private val youtubeFrame = """<html>
<script src="https://www.youtube.com/iframe_api"></script>"
<head>
    <style>
        body {
            margin: 0;
            background-color: #000;
        }
        .embed-container{
            position: absolute;
            top: 0;
        }
    </style>
</head>
<body>
    <div class="embed-container">
        <div id="player"></div>
    </div>
    <script>
        var player
        var videoEl
        var progressTimer
        let w = window.innerWidth
        let h = window.innerHeight
        let lastVideoId = "%s"
        YT.ready(() => {
            player = new YT.Player("player", {
                "width": "100%%",
                "events": {
                    "onReady": "onReady",
                    "onError": "onError",
                    "onStateChange": "onStateChange"
                },
                "videoId" : "%s",
                "height": "100%%",
                "playerVars": {
                    "start": %d,
                    "rel": 0,
                    "showinfo": 0,
                    "modestbranding": 0,
                    "iv_load_policy": 3,
                    "autohide": 1,
                    "autoplay": 1,
                    "cc_load_policy": 1,
                    "playsinline": 1,
                    "controls": %d,
                    "origin": "http://youtube.com"
                }
            });
            player.setSize(w, h)
        })
        var onReady = (event) => {
            document.getElementsByClassName("embed-container")[0].style["width"] = "100%%"
            document.getElementById("player").style["width"] = "100%%"
            player.playVideo()
            videoEl = player.getIframe().contentDocument.getElementsByTagName("video")[0]
            videoEl.addEventListener("click", ()=>{
                videoEl.play()
            })
            videoEl.addEventListener("canplay", ()=>{
                videoEl.play()
            })
            videoEl.click()
            AndroidHook.onReady()
        }
        var onError = (event) =>{
            AndroidHook.onError(lastVideoId)
        }
        var onStateChange = (event) => {
            switch (event.data) {
                case 0: // ENDED
                    pause()
                    seekTo(0)
                    setTimeout(()=>{
                        pause()
                    }, 500)
                    AndroidHook.onEnd()
                    clearInterval(progressTimer)
                    break;
                case 1: // PLAY
                    var totalDuration = player.getDuration()
                    clearInterval(progressTimer)
                    progressTimer = setInterval(
                        () => {
                            var currentTime = player.getCurrentTime()
                            var currentTimeDiff = (currentTime / totalDuration) * 100
                            AndroidHook.onProgress(totalDuration,currentTime,currentTimeDiff)
                        }, 1000
                    )
                    AndroidHook.onPlay()
                    break;
                case 2:
                    AndroidHook.onPause()
                    break;
            }
        }

        var play=()=>{
            console.log('play invoked')
            videoEl.play()
        }

        var pause=()=>{
            console.log('pause invoked')
            videoEl.pause()
        }

        var seekTo = (where)=>{
            console.log('seek to '+where)
            videoEl.currentTime = where
        }

        var invokePiP =()=>{
            AndroidHook.preparePiP(Math.floor(player.getCurrentTime()))
        }
        var invokeFullScreen=()=>{
            AndroidHook.prepareFullScreen(Math.floor(player.getCurrentTime()))
        }

        var mute = () => {
            console.log('mute invoked')
            videoEl.muted = true
        }

        var unmute = () => {
            console.log('unmute invoked')
            videoEl.muted = false
        }


        window.onresize = () =>{
            player.setSize(window.innerWidth, window.innerHeight)
        }
    </script>
</body>
</html>"""

    /**
     * Called by page script under the name AndroidHook. Bridge calls arrive on a WebView
     * background thread, so only onPlay, which changes views, goes through Utils.runOnUiThread,
     * and the others reach the callback on the calling thread.
     */
    private val jsInterface = object : JSInterface() {
        @JavascriptInterface
        override fun onStop() {

        }

        @JavascriptInterface
        override fun onReady() {
            callback?.onReady(this@YoutubePlayerView)
        }

        @JavascriptInterface
        override fun onPlay() {
            // Runs on every switch into playing, not just the first. It fades the WebView in from
            // the alpha 0 set in init, drops the spinner found by its id, then notifies the
            // callback.
            Utils.runOnUiThread(context) {
                webView?.animate()?.alpha(1.0f)?.start()
                removeView(findViewById(R.id.youtube_loading_progress_bar))
                callback?.onPlay(this@YoutubePlayerView)
            }
        }

        @JavascriptInterface
        override fun onPause() {
        }

        @JavascriptInterface
        override fun preparePiP(time: Int) {
            // The page floors the current time before passing it, so 12.7 seconds arrives as 12.
            callback?.onPreparePip(time)
        }

        @JavascriptInterface
        override fun prepareFullScreen(time: Int) {
            callback?.onPrepareFullScreen(time)
        }

        @JavascriptInterface
        override fun onError(videoId: String) {
            callback?.onError(this@YoutubePlayerView, videoId)
        }

        @JavascriptInterface
        override fun onEnd() {
            callback?.onEnd()
        }

        @JavascriptInterface
        override fun onProgress(duration: Int, time: Int, percent: Int) {
            // Stored before the callback runs, so progress is kept current even when no callback
            // is set.
            currentProgress = time
            callback?.onProgress(duration, time, percent)
        }
    }

    init {
        init(context, videoId, start, control)
    }

    private fun init(context: Context, videoId: String, start: Int, control: Int) {
        // A player built without controls gets no touches at all.
        shouldInterceptTouch = (control == 0)

        webView = WebView(context).apply {
            settings.javaScriptEnabled = true
            webViewClient = object: WebViewClient() {
                // Returning true with no other handling drops every navigation the page attempts,
                // keeping the player page loaded.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return true
                }
            }
            // This name must match the AndroidHook identifier the template's script calls.
            addJavascriptInterface(jsInterface, "AndroidHook")
            // Lets autoplay and the playVideo call in the page's onReady start playback without a
            // tap.
            settings.mediaPlaybackRequiresUserGesture = false
            Utils.Log("vid->$videoId, start->$start, control->$control")
            // The same escaped value fills both string slots of the template.
            val jsVideoId = escapeJsString(videoId)
            // The youtube.com base URL becomes the page's origin for loading the iframe API; the
            // last argument is only the history URL.
            loadDataWithBaseURL(
                "https://www.youtube.com",
                String.format(youtubeFrame, jsVideoId, jsVideoId, start, control),
                "text/html; charset=UTF-8",
                "UTF-8",
                "https://youtube.com"
            )
        }

        // Kept invisible until onPlay fades it in, so nothing is shown while the player loads.
        webView?.alpha = 0.0f

        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        try {
            // Handler() uses the looper of the constructing thread, so the layout work runs there
            // 500 ms later. If that thread has no looper the constructor throws, the catch only
            // prints the error, and the view is left without children.
            Handler().postDelayed(
                {
                    val scrollView = ScrollView(context).apply {
                        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                        isVerticalScrollBarEnabled = false
                    }
                    LinearLayout(context).apply {
                        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                            gravity = Gravity.CENTER
                        }
                        orientation = LinearLayout.VERTICAL
                        addView(webView)
                        scrollView.addView(this)
                    }

                    // resize video
                    webView?.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height + Utils.dip(context, 800)).apply {
                        gravity = Gravity.CENTER
                    }

                    addView(scrollView)
                    // Spinner stacked over the scroll container; onPlay looks it up by this id to
                    // remove it.
                    addView(ProgressBar(context, null, android.R.attr.progressBarStyleLarge).apply {
                        layoutParams = FrameLayout.LayoutParams(Utils.dip(context, 48), Utils.dip(context, 48)).apply {
                            gravity = Gravity.CENTER
                        }
                        id = R.id.youtube_loading_progress_bar
                    })
                }, 500
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun escapeJsString(value: String): String {
        val sb = StringBuilder()
        for (c in value) {
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '-' || c == '_') {
                sb.append(c)
            } else {
                sb.append(String.format("\\u%04x", c.toInt()))
            }
        }
        return sb.toString()
    }

    /**
     * Returning true sends every gesture to this view's own touch handling instead of the WebView.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return shouldInterceptTouch
    }

    fun destroy() {
        // Loads about:blank to stop the page, then pauses and destroys the WebView. After this it
        // must not be used, and clearing the callback makes later bridge calls do nothing.
        webView?.apply {
            clearHistory()
            clearCache(true)
            loadUrl("about:blank")
            onPause()
            removeAllViews()
            destroyDrawingCache()
            destroy()
        }
        removeCallback()
    }

    fun evalJS(code: String) {
        // WebView methods must be called on the UI thread, so the call is posted to the main
        // looper; the script's result is ignored.
        Handler(Looper.getMainLooper()).post {
            webView?.evaluateJavascript(code, null)
        }
    }

    fun play() {
        evalJS("play()")
    }

    fun mute() {
        evalJS("mute()")
    }

    fun unmute() {
        evalJS("unmute()")
    }

    fun pause() {
        evalJS("pause()")
    }

    fun invokePiP() {
        evalJS("invokePiP()")
    }

    fun invokeFullScreen() {
        evalJS("invokeFullScreen()")
    }

    fun seek(where: Int) {
        // The page sets the video element's currentTime, which is in seconds, so seek(30) jumps to
        // the 30-second mark.
        evalJS("seekTo($where)")
    }

    /**
     * Only one callback is held; a new one replaces the previous.
     */
    fun setCallback(callback: YoutubePlayerCallback) {
        this.callback = callback
    }

    fun removeCallback() {
        callback = null
    }

    abstract class JSInterface {
        @JavascriptInterface
        abstract fun onReady()

        @JavascriptInterface
        abstract fun onPlay()

        @JavascriptInterface
        abstract fun onPause()

        @JavascriptInterface
        abstract fun onStop()

        @JavascriptInterface
        abstract fun preparePiP(time: Int)

        @JavascriptInterface
        abstract fun prepareFullScreen(time: Int)

        @JavascriptInterface
        abstract fun onError(videoId: String)

        @JavascriptInterface
        abstract fun onEnd()

        @JavascriptInterface
        abstract fun onProgress(duration: Int, time: Int, percent: Int)
    }
}
