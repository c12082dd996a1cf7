package com.galteren.app.fragment

import com.galteren.app.api.MeApi
import com.galteren.app.obj.Thread

/**
 * Calls removeHistory for this thread through MeApi. The context is passed even when null.
 */
class MuteThreadAction(private val fragment: ThreadListFragment, private val item: Thread) : () -> Unit {

    override fun invoke() {
        MeApi(fragment.context).removeHistory(item.thread_id.toString())
    }

}
