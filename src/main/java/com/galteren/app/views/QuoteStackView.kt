/*
 * Keeps a stack of full-screen quote views, each drawn above its own tinted cover layer, and hands
 * QuoteView events on to a QuoteViewCallback. loadQuoteView builds a QuoteView and a cover whose
 * tag holds the post id and the view's stackId, adds them on top and clears the background stack.
 * A dismissed quote is either parked on the background stack with its web view paused, or animated
 * off and removed if it was the last foreground quote. Drag events from the top quote re-tint its
 * cover and fade the next background quote's cover in or out, and onDragEnd tears everything down.
 * Every cover lookup depends on the tag format "cover#postId#stackId" matching between creation
 * and search.
 */
package com.galteren.app.views

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.galteren.app.MasterActivity
import com.galteren.app.Utils
import com.galteren.app.obj.Thread
import com.galteren.app.obj.json.LikeJson
import com.galteren.app.runOnUiThread2
import org.json.JSONException

/**
 * A stack-based quote manager.
 * There is a foreground quote stack for the quotes currently shown
 * and a background quote stack for quotes that are kept in the background.
 */
class QuoteStackView(
    context: Context,
    val mActivity: MasterActivity,
    val callback: QuoteViewCallback
) : RelativeLayout(context), QuoteView.QuoteCallback {

    /**
     * Owner-side hooks; the methods of QuoteView.QuoteCallback further down relay into these,
     * sometimes to a method with a different name, always with the arguments unchanged.
     */
    interface QuoteViewCallback {
        fun onBlockUser(blocked: Boolean, userId: String, postId: String)
        fun onPinnedReply(postMeta: String)
        fun onUserStatusChanged(blocked: Boolean, nickname: String, userId: String)
        fun onLikeStateChanged(response: LikeJson, thread: Thread, shouldLike: Boolean, position: Int, pageNum: Int)
        fun onQuoteRequested(threadId: String, postId: String, postIndex: Int)
        fun onQuoteReplyVoted(threadId: String, postId: String, likeCount: Int, dislikeCount: Int, userVoted: Int)
        @Throws(JSONException::class)
        fun onSharePost(postJSON: String, postId: String, page: String, post_number: String)
        fun onPostStatusChanged(threadId: String, postId: String, likeCount: Int, dislikeCount: Int, userVoted: Int)
        fun onQuoteBackgrounded(quoteView: QuoteView)
        fun onPostPageRequested(postId: String, userId: String, page: String)
        fun onImageTapped(imageUrl: String)
        fun onQuoteReply(threadId: String, postId: String, msgNum: String, quoteMsg: String)
        fun onQuoteShown(quoteView: QuoteView)
        fun onQuotesCleared()
        fun onUserProfileRequested(userId: String)
        fun onPostClicked(postId: String)
    }

    /**
     * Index 0 is the top of each stack: pushes use add(0, …) and pops use removeAt(0), so the
     * newest quote is always the first element.
     */
    var foregroundQuoteViewStack: ArrayList<View> = ArrayList()
    var backgroundQuoteViewStack: ArrayList<View> = ArrayList()

    /**
     * Kept by hand next to the list. It is raised in addQuoteWithCover and showNextBackgroundQuote
     * and lowered in dismissTopForegroundQuote, so it must move with every list change or
     * dismissQuote picks the wrong branch.
     */
    var foregroundQuoteViewCount = 0
    var backgroundQuoteViewCount = 0
    /**
     * Source of each new QuoteView's stack id. It only grows, so two quotes for the same post
     * still get different cover tags.
     */
    var stackIdCount = 0

    private val aryColor: HashMap<String, Int> = hashMapOf(
        "r" to 2,
        "g" to 184,
        "b" to 117
    )

    /**
     * Fills the parent so that both the quote views and their covers can cover the whole screen.
     */
    init {
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Removes and shows the next quote on the background stack
     */
    private fun showNextBackgroundQuote() {
        // The most recently parked quote comes back first, because pushBackgroundQuote also
        // inserts at index 0.
        val quoteView = pollBackgroundQuote()
        if (quoteView != null) {
            quoteView.resumeWebView()
            // The view was never taken out of the layout when it was parked, so only the stack,
            // the count and the cover need restoring here.
            foregroundQuoteViewStack.add(0, quoteView)
            foregroundQuoteViewCount += 1

            // The cover was faded out and set to GONE when the quote was parked; it is shown again
            // at full opacity without animation.
            showCoverInstantly(quoteView.postId, quoteView.stackId)
            callback.onQuoteShown(quoteView)
        }
    }

    /**
     * Dismiss all quotes in the background stack
     */
    private fun clearBackgroundQuotes() {
        // Iterates over a copy so the loop does not depend on the list while views are being
        // removed.
        val temp: ArrayList<View> = ArrayList(backgroundQuoteViewStack)
        temp.forEach { view ->
            (view as QuoteView).let {
                val postId = it.postId
                it.destroyWebView()
                removeView(view)
                // Each parked quote's cover is found through the same postId and stackId tag it
                // was created with and removed along with it.
                removeView(findViewWithTag("cover#$postId#${it.stackId}"))
            }
        }
        backgroundQuoteViewStack.clear()
        backgroundQuoteViewCount = 0
    }

    /**
     * Show the cover of the given quote and fade it out
     */
    private fun flashCover(postId: String, stackIdCount: Int) {
        // The parameter hides the field of the same name, so the tag uses the stack id passed in,
        // not the next one to be assigned.
        val foregroundCover = findViewWithTag<FrameLayout>("cover#$postId#$stackIdCount")
        if (foregroundCover != null) {
            runOnUiThread2(context) {
                foregroundCover.visibility = View.VISIBLE
                // Makes the cover visible and fades its alpha to 0 over 150 ms, then sets it to
                // GONE so it no longer takes up layout or touches.
                foregroundCover.animate()
                    .alpha(0f).setDuration(150)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(p0: Animator) {}
                        override fun onAnimationEnd(p0: Animator) {
                            runOnUiThread2(context) {
                                foregroundCover?.visibility = View.GONE
                            }
                        }
                        override fun onAnimationCancel(p0: Animator) {}
                        override fun onAnimationRepeat(p0: Animator) {}
                    })
                    .start()

            }
        }
    }

    private fun createCoverLayer(postId: String, stackIdCount: Int): FrameLayout {
        return FrameLayout(context).apply {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Theme 43 gets a black tint and every other theme a light grey one; both use alpha
            // E6, which is 230 and matches startAlpha in updateCoverTint.
            setBackgroundColor(if(Utils.usingTheme == 43) Color.parseColor("#E6000000") else Color.parseColor("#E6E5E5E5"))
            tag = "cover#$postId#${stackIdCount}"
            // addQuoteWithCover later animates this to 1, so the cover fades in under its new
            // quote.
            alpha = 0f       // By default cover layer is invisible
            // Returning true consumes every touch, so taps on the dimmed area never reach the
            // quote views underneath.
            setOnTouchListener { view: View?, motionEvent: MotionEvent? ->
                return@setOnTouchListener true
            }
        }
    }

    private fun createQuoteView(
        threadId: String,
        postId: String,
        isShowRelatedReply: String,
        mThread: Thread
    ): QuoteView {

            // The current stackIdCount goes into the constructor before the increment below, so
            // each call passes a different value: the first quote gets 0, the next 1, and so on.
            return QuoteView(
                context,
                threadId,
                postId,
                stackIdCount,
                isShowRelatedReply,
                mThread,
                this,
                this
            ).apply {
                layoutParams = LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.TRANSPARENT)
                tag = "quote#$postId"
                // Every newly created QuoteView gets its own unique stack ID
                stackIdCount += 1
            }
    }

    private fun addQuoteWithCover(
        foregroundCover: FrameLayout,
        foreground: QuoteView
    ) {
        // The cover is added before the quote, so the quote sits one child index above and is
        // drawn over its own cover.
        addView(foregroundCover, childCount)
        foregroundCover.animate()
            .alpha(1f)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        addView(foreground, childCount)
        // Opening a new quote throws away every parked quote, so showNextBackgroundQuote can only
        // bring back quotes parked after this point.
        clearBackgroundQuotes()
        foregroundQuoteViewCount += 1
        pushForegroundQuote(foreground)

        callback.onQuoteShown(foreground)
    }

    /**
     * Pass the drag percentage on to the top background quote
     */
    private fun dispatchBackgroundScroll(percentage: Int) {
        // Does nothing when no quote is parked.
        peekBackgroundQuote()?.applyDragPercentage(percentage)
    }

    private fun peekBackgroundQuote(): QuoteView? {
        // These four helpers return null on an empty stack instead of throwing. The cast assumes
        // only QuoteViews are ever stored.
        return if (backgroundQuoteViewStack.isNotEmpty()) backgroundQuoteViewStack[0] as QuoteView
        else null
    }

    private fun peekForegroundQuote(): QuoteView? {
        return if (foregroundQuoteViewStack.isNotEmpty()) foregroundQuoteViewStack[0] as QuoteView
        else null
    }

    private fun pollBackgroundQuote(): QuoteView? {
        return if (backgroundQuoteViewStack.isNotEmpty()) backgroundQuoteViewStack.removeAt(0) as QuoteView
        else null
    }

    private fun popForegroundQuote(): QuoteView? {
        return if (foregroundQuoteViewStack.isNotEmpty()) foregroundQuoteViewStack.removeAt(0) as QuoteView
        else null
    }

    private fun pushForegroundQuote(quoteView: QuoteView) {
        foregroundQuoteViewStack.add(0, quoteView)
    }

    /**
     * The foreground quote's cover loses opacity as the drag percentage grows.
     */
    private fun updateCoverTint(tag: String, dragPercentage: Int) {

        val res: Int = dragPercentage
        // Caps the drag at 30 and scales it to 0..1, so 6 gives 0.2 and 45 gives 1.0.
        var percentage: Float = if (res > 30) 30f / 30 else res / 30f

        val startAlpha: Float = 230f
        val endAlpha: Float = 0f
        // The factor is capped again at 0.3, so alpha runs from 230 down to 161. Example: a drag
        // of 6 gives 230 - 0.2 * 230 = 184, or B8 in hex.
        val alpha: Int = Math.abs(startAlpha - (if (percentage > 0.3f) 0.3f else percentage) * (startAlpha - endAlpha)).toInt()

        // The stack id comes from the current top quote, not from the caller, so tag has to be
        // that same quote's postId or no cover is found.
        val newTag: String = peekForegroundQuote()?.stackId.toString()
        val foregroundCover: FrameLayout? = findViewWithTag("cover#" + tag + "#" + newTag)

        val colorHex: String = if (Utils.usingTheme == 43) "000000" else "E5E5E5"

        if (foregroundCover != null) {
            // Two hex digits of alpha go in front of the six-digit theme colour, giving for
            // example "#B8E5E5E5".
            val hex = String.format("%02X", alpha)
            foregroundCover.setBackgroundColor(Color.parseColor("#$hex$colorHex"))
        }
    }

    /**
     * Show the cover instantaneously.
     * Used when a quote from the background stack is brought back into the foreground stack.
     */
    private fun showCoverInstantly(postId: String, tag: Int) {
        // Requires the cover to still be a child; if it is missing, the non-null cast throws.
        val cover = findViewWithTag<View>("cover#$postId#${tag}") as FrameLayout
        cover.visibility = View.VISIBLE
        cover.alpha = 1f
    }

    /**
     * Dismiss the top quote. If it should be pushed to the background it is kept on the
     * background stack, otherwise it is removed together with its cover.
     */
    private fun dismissQuote(
        quoteView: QuoteView,
        shouldPushBackground: Boolean
    ) {
        val postId = quoteView.postId
        // The callback is told before either branch runs, whether the quote is being parked or
        // removed.
        callback.onQuoteBackgrounded(quoteView)

        if (shouldPushBackground) {
            runOnUiThread2(context) {
                // The quote view stays in the layout and only its web view is paused; the cover
                // fades and becomes GONE so the quote below shows through.
                pushBackgroundQuote(quoteView)
                val cover = findViewWithTag("cover#$postId#${quoteView.stackId}") as FrameLayout
                cover.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(p0: Animator) {
                            runOnUiThread2(context) {
                                cover.visibility = View.GONE
                            }
                        }
                        override fun onAnimationRepeat(p0: Animator) {}
                        override fun onAnimationStart(p0: Animator) {}
                        override fun onAnimationCancel(p0: Animator) {}
                    })
            }
        } else {
            runOnUiThread2(context) {
                // The cover is removed at once, while the quote slides right by its own width and
                // fades over 200 ms.
                removeView(findViewWithTag("cover#$postId#${quoteView.stackId}"))
                quoteView.destroyWebView()
                quoteView.animate()
                    .alpha(0f)
                    .xBy(quoteView.width.toFloat())
                    .setDuration(200)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(p0: Animator) {
                            runOnUiThread2(context) {
                                removeView(quoteView)
                                // The count is checked when the animation ends, not when it
                                // starts, so a quote loaded during the 200 ms stops
                                // onQuotesCleared from firing.
                                if (foregroundQuoteViewCount == 0) {
                                    callback.onQuotesCleared()
                                }
                            }
                        }
                        override fun onAnimationRepeat(p0: Animator) {}
                        override fun onAnimationStart(p0: Animator) {}
                        override fun onAnimationCancel(p0: Animator) {}
                    })
                    .start()
            }
        }
    }

    private fun pushBackgroundQuote(quoteView: QuoteView) {
        quoteView.pauseWebView()
        backgroundQuoteViewStack.add(0, quoteView)
    }

    /**
     * Dismiss the topmost quote page in the foreground
     */
    fun dismissTopForegroundQuote() {
        val quoteView = popForegroundQuote()
        if (quoteView != null) {
            // The count is lowered before the call, so the quote is parked only if others remain.
            // With two open, the top one is parked; with one open, it is removed.
            foregroundQuoteViewCount -= 1
            dismissQuote(quoteView, foregroundQuoteViewCount > 0)
        }
    }

    /**
     * Whether there are quotes kept on the background stack
     */
    fun hasBackgroundQuotes(): Boolean = backgroundQuoteViewStack.isNotEmpty()

    /**
     * Remove every foreground quote and every cover layer
     */
    override fun onDragEnd() {
        // Collect all cover layers
        val views = ArrayList<View>().apply {
            // The cover layers are gathered before any removal, because removing children shifts
            // the indices the loop depends on. Every FrameLayout child is collected, whatever its
            // tag.
            for (i in 0 until childCount) {
                if (getChildAt(i) is FrameLayout) add(getChildAt(i))
            }
        }
        val temp: ArrayList<View> = ArrayList(foregroundQuoteViewStack)
        temp.forEach { view ->
            (view as QuoteView).destroyWebView()
            removeView(view)
        }
        views.forEach { view ->
            removeView(view as FrameLayout)
        }
        foregroundQuoteViewStack.clear()
        foregroundQuoteViewCount = 0
        // Parked quotes and their covers are destroyed too, so the view ends up with no quotes at
        // all.
        clearBackgroundQuotes()

        callback.onQuotesCleared()
    }

    /**
     * Reset the top foreground cover and flash the cover of the next background quote
     */
    override fun onDragStart() {
        val foreground = peekForegroundQuote()
        if (foreground != null) {
            // Reset the cover tint of the topmost foreground quote
            findViewWithTag<FrameLayout>("cover#${foreground.postId}#${foreground.stackId}")
                ?.let {
                    // Undoes any tint updateCoverTint applied during the last drag by putting back
                    // the default colour from createCoverLayer.
                    if (Utils.usingTheme == 43) it.setBackgroundColor(Color.parseColor("#E6000000"))
                    else it.setBackgroundColor(Color.parseColor("#E6E5E5E5"))
                }

            val background = peekBackgroundQuote()
            if (background != null) {
                // The background cover is flashed only when the previous drag ended below 30.
                if (foreground.getLastDragPercentage() < 30) {
                    background.pauseWebView()
                    flashCover(background.postId, background.stackId)
                }
            }
        }
    }

    override fun onBlockUser(blocked: Boolean, nickname: String, userId: String) {
        callback.onUserStatusChanged(blocked, nickname, userId)
    }

    override fun onDragProgress(percentage: Int, progress: Int) {

        val foreground: QuoteView? = peekForegroundQuote()

        val background: QuoteView? = peekBackgroundQuote()
        var cover: FrameLayout? = null
        if (background != null) {
            // cover is set only when a background quote exists, which is why background!! further
            // down cannot be null once cover != null.
            cover = findViewWithTag("cover#${background.postId}#${background.stackId}")
        }

        foreground?.let {
            // In status 26 the foreground cover is tinted by progress, and a fully opaque
            // background cover is faded out over 300 ms.
            if (percentage == 26) {
                updateCoverTint(foreground.postId, progress)

                if (cover != null && cover.alpha == 1f) {
                    runOnUiThread2(context) {
                        val cover2 = cover as FrameLayout
                        cover2.visibility = View.VISIBLE
                        cover2
                            .animate()
                            .alpha(0f).setDuration(300)
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(p0: Animator) {}
                                override fun onAnimationEnd(p0: Animator) {
                                    runOnUiThread2(context) {
                                        cover2.visibility = View.GONE
                                    }
                                }
                                override fun onAnimationCancel(p0: Animator) {}
                                override fun onAnimationRepeat(p0: Animator) {}
                            })
                            .start()
                    }
                }
            }

            // In status 27 the background's cover is faded in, the foreground's web view scrolling
            // is disabled and progress is passed to the background quote; this only happens while
            // the foreground web view is static.
            if (percentage == 27 && foreground.getWebViewIsInStaticState()) {
                if (cover != null) {
                    // If the cover layer is invisible, fade it in
                    if (cover.visibility == View.GONE) {
                        // Only fade in once the progress goes beyond a certain value
                        if (!background!!.isCoverAnimating && progress > 16) {
                            runOnUiThread2(context) {
                                val cover2 = cover as FrameLayout
                                cover2.alpha = 0f
                                cover2.visibility = View.VISIBLE
                                background.isCoverAnimating = true
                                cover2.animate().alpha(1f)
                                    .setDuration(300)
                                    .setListener(object : Animator.AnimatorListener {
                                        override fun onAnimationStart(p0: Animator) {}
                                        override fun onAnimationEnd(p0: Animator) {
                                            runOnUiThread2(context) {
                                                background.isCoverAnimating = false
                                            }
                                        }
                                        override fun onAnimationCancel(p0: Animator) {}
                                        override fun onAnimationRepeat(p0: Animator) {}
                                    })
                                    .start()
                            }

                        }
                    }
                    // Resets the tint on every status-27 event, whether or not a fade-in started.
                    cover.setBackgroundColor(
                        if(Utils.usingTheme == 43) Color.parseColor("#E6000000")
                        else Color.parseColor("#E6E5E5E5")
                    )
                }

                val background2 = peekBackgroundQuote()
                if (background2 != null) {
                    // Scrolling is turned off only when a parked quote exists to receive the drag.
                    foreground.disableWebViewScroll()
                }
                // Passes the raw progress, not percentage, to the top background quote; this does
                // nothing when none is parked.
                dispatchBackgroundScroll(progress)
            }
        }
    }

    override fun onLikeStateChanged(response: LikeJson, thread: Thread, shouldLike: Boolean, position: Int, pageNum: Int) {
        callback.onLikeStateChanged(response, thread, shouldLike, position, pageNum)
    }

    override fun onPinnedReply(postMeta: String) {
        callback?.onPinnedReply(postMeta)
    }

    override fun onScrollChanged(status: Int) {
        Utils.log("onQuoteViewAction($status)")
        // Status 26 dismisses the top quote and 27 restores the last parked one; both checks run,
        // so any other value does nothing.
        if (status == 26) {
            dismissTopForegroundQuote()
        }
        if (status == 27) {
            showNextBackgroundQuote()
        }
    }

    @Throws(JSONException::class)
    override fun onSharePost(postJSON: String, postId: String, page: String, post_number: String) {
        callback.onSharePost(postJSON, postId, page, post_number)
    }

    override fun onBbCodeReceived(postId: String) {
        callback.onPostClicked(postId)
    }

    override fun onDisplayQuote(threadId: String, postId: String, isShowRelatedReply: String, threadObj: Thread) {
        // A quote opened from inside a quote is pushed on top of the current one, which clears the
        // background stack.
        loadQuoteView(threadId, postId, isShowRelatedReply, threadObj)
    }

    override fun onUpvoteUpdated(threadId: String, postId: String, likeCount: Int, dislikeCount: Int, userVoted: Int) {
        callback.onQuoteReplyVoted(threadId, postId, likeCount, dislikeCount, userVoted)
    }

    override fun onReportPost(postId: String, userId: String, page: String) {
        // Relays to onPostPageRequested, keeping the argument order.
        callback.onPostPageRequested(postId, userId, page)
    }

    override fun onDownvoteUpdated(threadId: String, postId: String, likeCount: Int, dislikeCount: Int, userVoted: Int) {
        // Relays to onPostStatusChanged, not onQuoteReplyVoted, which upvotes use.
        callback.onPostStatusChanged(threadId, postId, likeCount, dislikeCount, userVoted)
    }

    override fun onJumpToPost(threadId: String, postId: String, postIndex: Int) {
        callback.onQuoteRequested(threadId, postId, postIndex)
    }

    override fun onReplyToPost(blocked: Boolean, userId: String, postId: String) {
        // Relays to callback.onBlockUser; the three arguments pass through in the same order.
        callback.onBlockUser(blocked, userId, postId)
    }

    override fun onUnblockUser(userId: String) {
        // Relays to onUserProfileRequested with only the user id.
        callback.onUserProfileRequested(userId)
    }

    /**
     * Show image
     */
    override fun onShowImage(imgUrl: String) {
        callback.onImageTapped(imgUrl)
    }

    override fun onClose() {
        // Closing a quote goes the same way as dismissing it, so it is parked if other quotes
        // remain in the foreground.
        dismissTopForegroundQuote()
    }

    override fun onReply(threadId: String, postId: String, msgNum: String, quoteMsg: String) {
        callback.onQuoteReply(threadId, postId, msgNum, quoteMsg)
    }

    /**
     * Create a new QuoteView with its cover layer and show it on top of the foreground stack
     */
    fun loadQuoteView(threadId: String, postId: String, shouldShowRelatedReply: String, threadObj: Thread) {
        // Creation, cover and insertion are done in one block so the new quote and its cover are
        // added together.
        runOnUiThread2(context) {
            val foreground = createQuoteView(threadId, postId, shouldShowRelatedReply, threadObj)
            // The cover takes the stack id already assigned to the view, not the field (which has
            // since been incremented), so the cover tag matches the one every lookup builds.
            val foregroundCover = createCoverLayer(postId, foreground.stackId)
            addQuoteWithCover(foregroundCover, foreground)
        }
    }

    companion object
}
