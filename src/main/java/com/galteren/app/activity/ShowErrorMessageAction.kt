/*
 * Callable with a context that toasts the image list response's error message through
 * showToastSafely.
 */
package com.galteren.app.activity

import android.content.Context
import com.galteren.app.obj.json.ImagesListJson
import com.galteren.app.showToastSafely

internal class ShowErrorMessageAction(
    private val json: ImagesListJson
) : Function1<Context, Unit> {
    override fun invoke(context: Context) {
        showToastSafely(context, json.error_message)
    }
}
