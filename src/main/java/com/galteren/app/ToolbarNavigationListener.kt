/*
 * Forwards a Flashbar action tap to the given callback's run method.
 */
package com.galteren.app

import com.andrognito.flashbar.Flashbar

class ToolbarNavigationListener(val callback: Callback) : Flashbar.OnActionTapListener {
    override fun onActionTapped(bar: Flashbar) {
        callback.run()
    }

}
