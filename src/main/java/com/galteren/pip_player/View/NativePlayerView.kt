/*
 * Plays a progressive HTTP stream from sourceUrl in an ExoPlayer shown through a PlayerView that
 * fills this layout. init builds the media source, prepares it, adds the listener, seeks to
 * startSeconds and sets the player to start as soon as it is ready. When the player reaches the
 * ready state, a once-a-second progress loop begins posting to this view's handler and reports
 * through the callback; at the end of the media the player rewinds, pauses and reports completion.
 * destroy releases the player and nulls it, which turns later controls and the progress loop into
 * no-ops.
 */
package com.galteren.pip_player.View

import android.content.Context
import android.net.Uri
import android.widget.RelativeLayout
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util

class NativePlayerView(context: Context, val sourceUrl: String, startSeconds: Int = 0, val showControl: Boolean): RelativeLayout(context) {
    private val playerView = PlayerView(context)

    interface NativePlayerCallback {
        fun onProgress(percent: Int, progress: Int, duration: Int)
        fun onComplete()
    }
    private var exoPlayer: ExoPlayer? = ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(context)).build()
    private var currentProgress = 0
    private var callback: NativePlayerCallback? = null
    /**
     * Set by mute and restored by unmute; it starts at 0, so an unmute with no earlier mute sets
     * the volume to silence.
     */
    private var lastVolume: Float = 0f
    init {
        val mediaSource = ProgressiveMediaSource.Factory(buildDataSourceFactory()).createMediaSource(MediaItem.fromUri(sourceUrl))
        playerView.player = exoPlayer
        playerView.useController = showControl
        playerView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        exoPlayer?.setMediaSource(mediaSource)
        exoPlayer?.prepare()
        exoPlayer?.addListener(PlayerListener())
        seek(startSeconds)
        exoPlayer?.playWhenReady = true
        this.addView(playerView)
    }
    private inner class PlayerListener : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    updateProgress()
                }
                Player.STATE_ENDED -> {
                    // Rewinding and clearing playWhenReady leaves the player paused at the start
                    // instead of replaying it.
                    exoPlayer?.seekTo(0)
                    exoPlayer?.playWhenReady = false
                    callback?.onComplete()
                }
            }
        }
    }

    private fun buildDataSourceFactory(): DefaultHttpDataSource.Factory {
        return DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(context, "com.galteren.app"))
    }

    private fun updateProgress() {
        exoPlayer?.let {
            // Positions are kept in whole seconds: at 65400ms of a 120000ms clip this gives
            // progress 65, duration 120 and percent 54.
            currentProgress = it.currentPosition.toInt() / 1000
            val duration = (it.duration / 1000).toInt()
            callback?.onProgress((currentProgress * 100f / duration).toInt(), currentProgress, duration)
            // One chain at a time: each return to ready calls this again
            removeCallbacks(updateProgressAction)
            // If the view is not attached there is no handler, so nothing is posted and the loop
            // stays stopped until the next ready state.
            getHandler()?.postDelayed(updateProgressAction, 1000)
        }
    }
    private val updateProgressAction = Runnable { updateProgress() }

    fun destroy() {
        exoPlayer?.stop()
        exoPlayer?.release()
        exoPlayer = null
    }

    fun getProgress(): Int {
        return currentProgress
    }
    fun mute() {
        exoPlayer?.let {
            lastVolume = it.volume
            it.volume = 0f
        }
    }
    fun pause() {
        exoPlayer?.playWhenReady = false
    }

    fun play() {
        exoPlayer?.playWhenReady = true
    }

    fun seek(seconds: Int) {
        // Seconds are turned into the milliseconds seekTo expects, widened to Long first.
        exoPlayer?.seekTo(seconds.toLong() * 1000)
    }

    fun setCallback(callback: NativePlayerCallback) {
        this.callback = callback
    }

    fun unmute() {
        exoPlayer?.volume = lastVolume
    }
}
