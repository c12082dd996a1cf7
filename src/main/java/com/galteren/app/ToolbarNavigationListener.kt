package com.galteren.app

import alertbar.AlertBar
import callback.Callback

/**
 * Ignores which bar was clicked and just runs the callback.
 */
class ToolbarNavigationListener(val callback: Callback) : AlertBar.AlertBarListener {
    override fun onClick(bar: AlertBar) {
        callback.call()
    }

}
