/*
 * Shows the caught exception's message as a toast when invoked with a context.
 */
package com.galteren.app

import android.content.Context

class ExceptionToastHandler(private val ex: Exception): (Context) ->Unit {

    override fun invoke(context: Context) {
        context.showToastSafely(ex.message)
    }

}
