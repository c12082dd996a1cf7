/*
 * Loads the quote view for the thread, post and related-reply flag into the stack; the fragment's
 * thread must be non-null.
 */
package com.galteren.app.activity

import com.galteren.app.views.QuoteStackView
import kotlin.jvm.internal.Ref

internal fun ThreadPageFragment.loadRelatedReplies(
    controller: Ref.ObjectRef<QuoteStackView>,
    threadId: String,
    postId: String,
    isShowRelatedReply: String
) {
    controller.element.loadQuoteView(threadId, postId, isShowRelatedReply, thread!!)
}
