/*
 * Sends the remove-pin request on the calling thread, then hands its result to removePin on the
 * main dispatcher so that function runs on the UI thread.
 */
package com.galteren.app.activity

import com.galteren.app.api.ThreadApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun pinReplyCoroutine(fragment: ThreadPageFragment, threadId: String) {
    val resp = ThreadApi(fragment.context).removePin(threadId)
    CoroutineScope(Dispatchers.Main).launch {
        removePin(fragment, resp)
    }
}
