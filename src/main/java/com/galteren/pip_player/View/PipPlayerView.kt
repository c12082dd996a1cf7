/*
 * Common controls for a picture-in-picture player: contentView is the view to show, and the
 * callback type reuses NativePlayerView's progress and completion interface.
 */
package com.galteren.pip_player.View

import android.view.View

abstract class PipPlayerView(val contentView: View) {
    abstract fun pause()
    abstract fun play()
    abstract fun seek(position: Int)
    abstract fun getCurrentPos(): Int
    abstract fun mute()
    abstract fun unmute()
    abstract fun attachListener(callback: PipPlayerCallback)
    abstract fun destroy()
}

typealias PipPlayerCallback = NativePlayerView.NativePlayerCallback
