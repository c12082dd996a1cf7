/*
 * Adapts a YoutubePlayerView to the PipPlayerView controls by forwarding each call to it. Of the
 * player's events, only progress and end are passed to the attached callback; the others are
 * ignored.
 */
package com.galteren.pip_player.View

class PipYoutubePlayerView(val youtubePlayer: YoutubePlayerView) : PipPlayerView(youtubePlayer) {
    private var pipCallback: PipPlayerCallback? = null

    init {
        youtubePlayer.setCallback(object : YoutubePlayerView.YoutubePlayerCallback {
            // The YouTube callback gives its values as duration, progress, percent; they are
            // reordered here to match the percent, progress, duration order of PipPlayerCallback.
            override fun onProgress(duration: Int, progress: Int, percent: Int) {
                pipCallback?.onProgress(percent, progress, duration)
            }

            override fun onPrepareFullScreen(value: Int) {

            }

            override fun onPreparePip(value: Int) {

            }

            override fun onError(playerView: YoutubePlayerView, videoId: String) {

            }

            override fun onReady(playerView: YoutubePlayerView) {

            }

            override fun onPlay(playerView: YoutubePlayerView) {

            }

            override fun onEnd() {
                pipCallback?.onComplete()
            }
        })
    }

    override fun mute() {
        youtubePlayer.mute()
    }

    override fun pause() {
        youtubePlayer.pause()
    }

    override fun play() {
        youtubePlayer.play()
    }

    override fun seek(position: Int) {
        youtubePlayer.seek(position)
    }

    override fun unmute() {
        youtubePlayer.unmute()
    }

    override fun getCurrentPos(): Int {
        return youtubePlayer.progress
    }

    override fun destroy() {
        // The callback is cleared before the player is torn down, so an end or progress event
        // raised during destroy is not passed on.
        pipCallback = null
        youtubePlayer.destroy()
    }

    override fun attachListener(callback: PipPlayerCallback) {
        this.pipCallback = callback
    }

}
