/*
 * Adapts a NativePlayerView to the PipPlayerView controls. Each control forwards to the wrapped
 * player, and the player's progress and completion events are passed on to the callback that
 * attachListener stored most recently. Events that arrive before any callback is attached are
 * dropped.
 */
package com.galteren.pip_player.View

class PipNativePlayerView(val nativePlayer: NativePlayerView): PipPlayerView(nativePlayer) {
    private var pipCallback: PipPlayerCallback? = null

    init {
        nativePlayer.setCallback(object: NativePlayerView.NativePlayerCallback {
            override fun onComplete() {
                pipCallback?.onComplete()
            }

            override fun onProgress(percent: Int, progress: Int, duration: Int) {
                pipCallback?.onProgress(percent, progress, duration)
            }
        })
    }

    override fun mute() {
        nativePlayer.mute()
    }

    override fun pause() {
        nativePlayer.pause()
    }

    override fun play() {
        nativePlayer.play()
    }

    override fun seek(position: Int) {
        nativePlayer.seek(position)
    }

    override fun unmute() {
        nativePlayer.unmute()
    }

    override fun getCurrentPos(): Int {
        // The position is in whole seconds and changes only when the player's once-a-second
        // progress loop runs.
        return nativePlayer.getProgress()
    }

    override fun destroy() {
        nativePlayer.destroy()
    }

    override fun attachListener(callback: PipPlayerCallback) {
        this.pipCallback = callback
    }
}
