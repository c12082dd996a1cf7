/*
 * Wraps the platform WebView for thread pages. It sets up JavaScript, rendering and the theme
 * background, and it replaces the text selection menu with its own copy, select-all, search and
 * process-text items. It also turns drags into two pull gestures: a downward pull at the top for
 * refresh and an upward pull at the bottom for the child thread toggle. Both gestures report
 * progress, trigger and cancel through the listener interfaces. onTouchEvent runs in a fixed
 * order: it swallows events while a reset animation runs, then handles the top pull, then the
 * bottom pull, then clears stale pull state, and last forwards nested scroll deltas to a parent
 * before the platform scrolls. The pulls share translationY, the vibrated flag and the animating
 * flag, and they stay inert until the owner turns them on with setShouldInterceptPullToRefresh or
 * setShouldInterceptChildThreadToggle and registers listeners.
 */
package com.galteren.app.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.ActionMode
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.FrameLayout
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat
import com.galteren.app.AppConfig
import com.galteren.app.AppController
import com.galteren.app.Utils
import com.galteren.app.activity.ThreadPageFragment
import com.galteren.app.floatDpToPx
import com.galteren.app.getColorCompat
import com.galteren.app.intDpToPx
import com.galteren.app.openUrl
import com.galteren.app.runOnUiThread
import com.galteren.app.showToast
import com.galteren.app.utils.AppSettings
import kotlin.math.abs
import kotlin.math.max

open class WebView: android.webkit.WebView, NestedScrollingChild {
  private var fragment: ThreadPageFragment? = null
  private lateinit var mChildHelper: NestedScrollingChildHelper
  private var nestEnable = true
  /**
   * Top pull progress is translationY divided by this distance. With a ratio of 0.9, a trigger
   * needs more than 86.4 dp of translation, which is about 172.8 dp of finger travel because moves
   * are halved.
   */
  private val triggerDistance = intDpToPx(context, 96)
  private val triggerRatio = 0.9
  private val bottomTriggerDistance = intDpToPx(context, 96)
  private val bottomTriggerRatio = 0.9
  private var selectedText = ""
  /**
   * Reused on every move as the out-buffers for dispatchNestedPreScroll and dispatchNestedScroll,
   * so no arrays are allocated per event.
   */
  private val consumed = intArrayOf(0, 0)
  private val offsetInWindow = intArrayOf(0, 0)
  /**
   * Shared by both pulls so that each gesture vibrates at most once, whichever edge it started
   * from.
   */
  private var vibrated = false
  private var vibrator: Vibrator? = null
  private var pullStartY = 0f
  /**
   * Set when a top pull triggers and zeroed when one is cancelled. Moves within 1000 ms of a
   * trigger are not treated as a new pull.
   */
  private var lastGestureTimeStamp = 0L
  private var dismissTriggered = false
  private var pull2ParentThreadMode = false
  private var bottomPullStartY = 0f
  private var bottomDismissed = false
  private var bottomPulling = false
  private var shouldInterceptChildThreadToggle = false
  private var shouldInterceptPullToRefresh = false
  var isInterceptingPullToRefresh = false
  private var isDestroyed = false
  /**
   * Written on each UP or CANCEL handled by either pull branch, so other code can tell how
   * recently a pull gesture ended.
   */
  var mLastPullGestureDismissTimeStamp = 0L
  private var childThreadToggleCallback: ChildThreadToggleListener? = null
  private var pullToRefreshCallback: PullToRefreshListener? = null
  /**
   * Running sum of how far the view moved in its window during nested scrolling. It is reset on
   * each DOWN.
   */
  private var nestedOffset = 0
  private var lastTouchY = 0

  /**
   * mChildHelper is lateinit and is only assigned in initSettings, so each constructor calls it.
   */
  constructor(context: Context): super(context) {
    initSettings()
  }

  constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
    initSettings()
  }

  constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
    initSettings()
  }

  @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
  private fun initSettings() {
    Utils.preventWebViewCrashBug(context)

    // The helper must exist before the next line, because the overridden isNestedScrollingEnabled
    // setter delegates to mChildHelper and would hit an uninitialised lateinit.
    mChildHelper = NestedScrollingChildHelper(this)
    this.isNestedScrollingEnabled = true
    this.settings.javaScriptEnabled = true
    this.settings.useWideViewPort = true
    this.settings.loadWithOverviewMode = true
    this.settings.domStorageEnabled = true
    this.settings.displayZoomControls = false
    this.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
    // LOAD_NO_CACHE makes every load come from the network rather than the HTTP cache.
    this.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    this.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
    this.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

    this.webChromeClient = object: WebChromeClient() {
      override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
        // This exact console error is taken as a sign of an outdated WebView, and the user gets a
        // toast telling them to update it.
        if (cm.message() == "Uncaught TypeError: Object.assign is not a function") {
          if (context != null) {
            showToast(context, "Webview 版本過舊，請更新")
          }
        }
        if (AppConfig.DEVELOP) {
          Utils.log(cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId())
        }
        // Returning true marks every console message as handled.
        return true
      }
      override fun onJsAlert(
        view: android.webkit.WebView?,
        url: String?,
        message: String?,
        result: JsResult?): Boolean {
        // Alerts are not shown; confirming lets the script continue
        result?.confirm()
        return true
      }
    }
    this.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    // Any theme value other than "light" gets a black background.
    if (AppController.theme == "light") {
      this.setBackgroundColor(this.resources.getColorCompat(android.R.color.white))
    } else {
      this.setBackgroundColor(this.resources.getColorCompat(android.R.color.black))
    }
    if (this.parent != null && this.parent is FrameLayout) {
      this.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    this.vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
  }

  @SuppressLint("PrivateApi")
  override fun startActionMode(callback: ActionMode.Callback?): ActionMode? {
    // While either pull is in progress, selection mode is refused by returning null, so a long
    // press during a drag opens no menu.
    if (isInterceptingPullToRefresh || bottomPulling) return null
    return buildSelectionMenu(super.startActionMode(callback))
  }

  override fun startActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
    if (isInterceptingPullToRefresh || bottomPulling) return null
    return buildSelectionMenu(super.startActionMode(callback, type))
  }

  /**
   * Starts from the platform mode with its items cleared and rebuilds the menu. Copy and
   * select-all reuse the WebView provider's own resource ids, so clicks carry the ids the
   * provider's callback handles. Returns null when the platform gave no mode.
   */
  private fun buildSelectionMenu(mode: ActionMode?): ActionMode? {
    if (mode != null) {
      mode.menu.clear()
    } else {
      return null
    }
    // The selection arrives asynchronously as a JSON string literal. Quotes are stripped, escaped
    // newlines become spaces and raw newlines are dropped, so "\"a\\nb\"" becomes a b. The search
    // item reads the stored result when it is clicked.
    evaluateJavascript("(()=>{return window.getSelection().toString()})()") { s3 ->
      selectedText = s3.replace("\"", "").replace("\\n", " ").replace("\n", "")
    }

    // getCurrentWebViewPackage needs API 26. Below that, the "unsupported" marker keeps the
    // candidate list to the two fixed packages.
    val currentWebviewPackage =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getCurrentWebViewPackage()?.packageName ?: "unsupported"
      else "unsupported"
    val menuItemIds = listOf("select_action_menu_copy", "select_action_menu_select_all", "select_action_menu_web_search")
    val safeResIds = hashMapOf(
      "select_action_menu_copy" to -1,
      "select_action_menu_select_all" to -1,
      "select_action_menu_web_search" to -1,
    )

    val webViewVendors = arrayListOf("com.android.webview", "com.google.android.webview")
    if (currentWebviewPackage != "unsupported") {
      webViewVendors.add(currentWebviewPackage)
    }

    // Candidates are tried in list order: the two fixed packages first, then the current provider.
    // The first package whose copy id resolves to non-zero is used for all ids.
    val webviewPkg = webViewVendors.find { resources.getIdentifier(menuItemIds[0], "id", it) != 0 }
    if (webviewPkg != null) {
      safeResIds.forEach {
        safeResIds[it.key] = resources.getIdentifier(it.key, "id", webviewPkg)
      }
      for (k in menuItemIds) {
        val safeId = safeResIds[k]
        if (safeId != null && safeId != -1) {
          // The web search id can resolve, but it gets no label here. It is replaced by the custom
          // search item below, which follows the user's engine setting.
          val label = when (k) {
            "select_action_menu_copy" -> "複製"
            "select_action_menu_select_all" -> "選擇全部"
            else -> null
          }
          if (label != null) mode.menu.add(0, safeId, 0, label)
        }
      }

      val defaultSearchEngine = AppSettings.getString2("setting_default_search_engine", "google")
      val searchLabel = when (defaultSearchEngine) {
        "google" -> "Google 搜尋"
        "duckduckgo" -> "以 DuckDuckGo 搜尋"
        else -> "搜尋"
      }
      // The item has no explicit id and handles its own click. An engine value outside the two
      // known ones opens nothing, but it still clears the text and closes the menu.
      mode.menu.add(searchLabel).setOnMenuItemClickListener {
        when (defaultSearchEngine) {
          "google" -> openUrl(context, "https://google.com/search?q=$selectedText")
          "duckduckgo" -> openUrl(context, "https://duckduckgo.com/?q=$selectedText")
          else -> {}
        }
        selectedText = ""
        mode?.finish()
        true
      }

      // ACTION_PROCESS_TEXT exists from API 23. Each activity that accepts plain text for it gets
      // one menu item.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val intent: Intent
        val list: List<ResolveInfo?>

        intent = Intent().setAction(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
        list = context.packageManager.queryIntentActivities(intent, 0)
        for (resInfo in list) {
          mode.menu.add(0, 0, 0, resInfo?.loadLabel(context.packageManager))
            .setOnMenuItemClickListener {
              // The selection is read again at click time instead of using selectedText. Escaped
              // newlines become spaces and raw newlines are kept.
              evaluateJavascript("(()=>{return window.getSelection().toString()})()") { s2 ->
                val selectedText = s2.replace("\"", "").replace("\\n", " ")
                val i = Intent()
                i.action = Intent.ACTION_PROCESS_TEXT
                i.type = "text/plain"
                i.putExtra(Intent.EXTRA_PROCESS_TEXT, selectedText)
                i.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false)
                // Setting the class name sends the text to the chosen activity instead of showing
                // a chooser.
                resInfo?.activityInfo?.let { i.setClassName(it.packageName, it.name) }
                // NEW_TASK is required because the activity is started from the application
                // context, not an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.applicationContext.startActivity(i)
                if (mode != null) {
                  mode.finish()
                }
              }
              true
            }
        }
      }
    }

    // On API 23 and up, invalidateContentRect makes the floating toolbar recompute its position.
    // Older versions refresh the menu through invalidate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      mode.invalidateContentRect()
    } else {
      mode.invalidate()
    }
    return mode
  }

  /**
   * Exact equality: with a range of 3000 and an extent of 1000, this is true only when scrollY is
   * 2000.
   */
  private fun isScrolledToBottom() = scrollY == computeVerticalScrollRange() - computeVerticalScrollExtent()

  private var animating = false
  /**
   * Animates translationY to offsetDp (converted to pixels) over 200 ms. With hide, it also fades
   * to transparent over 300 ms, then snaps the translation to 0 and fades back in. The end action
   * clears both pull start positions so the next gesture needs a fresh DOWN at the top.
   */
  private fun resetTranslation(offsetDp: Float = 0f, hide: Boolean = false) {
    this.animate().cancel()
    this.animate()
      .translationY(floatDpToPx(context, offsetDp).toFloat())
      .setDuration(if (hide) 300L else 200L)
      .setInterpolator(AccelerateDecelerateInterpolator())
      .apply {
        if (hide) alpha(0f) else alpha(1f)
      }
      .withStartAction {
        animating = true
      }
      .withEndAction {
        pullStartY = 0f
        bottomPullStartY = 0f
        animating = false

        // Reset view state after animation completes, alpha included
        if (hide) {
          this.translationY = 0f
          this.animate().alpha(1f).setDuration(200).start()
        }
      }
      .start()
  }
  /**
   * The flag is set after super.destroy, and evaluateOnUiThread checks it before posting scripts.
   */
  override fun destroy() {
    super.destroy()
    isDestroyed = true
  }
  /**
   * The nested scrolling contract is forwarded to NestedScrollingChildHelper, which finds the
   * parent and applies its consumption.
   */
  override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean { return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed) }
  override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean { return mChildHelper.dispatchNestedPreFling(velocityX, velocityY) }
  override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?): Boolean {
    return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
  }
  override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?): Boolean {
    return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)
  }
  fun getBodyHeight(): Int {
    return computeVerticalScrollRange()
  }
  fun getShouldInterceptChildThreadToggle(): Boolean { return shouldInterceptChildThreadToggle }
  fun getShouldInterceptPullToRefresh(): Boolean { return shouldInterceptPullToRefresh }
  override fun hasNestedScrollingParent(): Boolean { return mChildHelper.hasNestedScrollingParent() }
  override fun invalidate() { super.invalidate() }
  override fun isNestedScrollingEnabled(): Boolean { return mChildHelper.isNestedScrollingEnabled() }
  fun isDestroyedFlag(): Boolean { return isDestroyed }
  /**
   * True while a top pull is being dragged or a DOWN has started at the bottom with the bottom
   * pull enabled.
   */
  fun isPulling(): Boolean = isInterceptingPullToRefresh || bottomPulling
  /**
   * Reports whether a reset animation is running, not whether content is scrolling.
   */
  fun isScrolling(): Boolean = animating
  fun runJs(script: String) = evaluateOnUiThread(script)
  override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
    super.onScrollChanged(left, top, oldLeft, oldTop)
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(ev: MotionEvent): Boolean {
    val currentTimestamp = System.currentTimeMillis()
    // 1. Animation check
    if (animating) return true

    // 2. Top Pull (Refresh)
    if (shouldInterceptPullToRefresh && scrollY == 0) {
      when (ev.action) {
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          // Example: 90 dp of translation divided by 96 dp gives 0.9375, which is above 0.9, so
          // the pull triggers.
          val progress = translationY.toDouble() / triggerDistance
          if (progress > triggerRatio) {
            dismissTriggered = true
            pullToRefreshCallback?.onTrigger()
            lastGestureTimeStamp = System.currentTimeMillis()
          } else {
            pullToRefreshCallback?.onCancel()
            lastGestureTimeStamp = 0L
          }

          // Where the view animates to: a triggered pull in parent-thread mode slides down and
          // fades, a triggered pull otherwise holds 96 dp down, and anything else returns to 0.
          if (pull2ParentThreadMode && dismissTriggered) {
            resetTranslation(height / 3f, true)
          } else if (!pull2ParentThreadMode && dismissTriggered) {
            resetTranslation(96f, false)
          } else {
            resetTranslation(0f, false)
          }

          vibrated = false
          isInterceptingPullToRefresh = false
          pullStartY = 0f
          animating = false
          mLastPullGestureDismissTimeStamp = System.currentTimeMillis()
          // Small pulls and taps are not consumed. They fall through to nested handling and super,
          // so clicks still work.
          if (progress > 0.1) return true // consume event
        }
        MotionEvent.ACTION_MOVE -> {
          // A zero start means no DOWN was recorded at the top, or the start was cleared, so the
          // move is ordinary scrolling.
          if (pullStartY == 0f) return false // not pulled
          val newY = ev.rawY
          // Halving gives resistance: a 200 px drag moves the view 100 px. A negative offset
          // (dragging up) falls through to normal scrolling.
          val offsetY = (newY - pullStartY) / 2
          // A new pull is only accepted more than a second after the last triggered one
          if (offsetY >= 0 && currentTimestamp - lastGestureTimeStamp > 1000L) {
            isInterceptingPullToRefresh = true
            translationY = offsetY
            val progress = translationY.toDouble() / triggerDistance
            pullToRefreshCallback?.onProgress(
              if (progress > 1.0) 1.0 else progress,
              progress >= triggerRatio
            )

            // Vibrates once per gesture on crossing the ratio, and only when the
            // vibrate-on-refresh setting is on.
            if (progress > triggerRatio && !vibrated && AppSettings.isVibrateOnRefresh()) {
              vibrated = true
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE))
              } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(25)
              }
            }
            return true // consume event
          }
        }
        MotionEvent.ACTION_DOWN -> {
          // The DOWN is recorded but not consumed, so the nested scroll start below still runs.
          pullStartY = ev.rawY
        }
        else -> {}
      }
    }

    // 3. Bottom Pull (Toggle Child)
    if (isScrolledToBottom() && shouldInterceptChildThreadToggle) {
      when (ev.action) {
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          bottomPulling = false
          // Bottom pulls move the view up, so translationY is negative and its absolute value is
          // used.
          val progress = abs(translationY.toDouble()) / bottomTriggerDistance
          if (progress > bottomTriggerRatio) {
            bottomDismissed = true
            childThreadToggleCallback?.onTrigger()
          } else {
            bottomDismissed = false
            childThreadToggleCallback?.onCancel()
            vibrated = false
          }

          if (bottomDismissed) {
            // A negative offset slides the view up before it fades out.
            resetTranslation(-height / 3f, true)
          } else {
            resetTranslation(0f, false)
          }
          mLastPullGestureDismissTimeStamp = System.currentTimeMillis()
          if (progress > 0.1) return true // consume event
        }
        MotionEvent.ACTION_MOVE -> {
          val newY = ev.rawY
          val offsetY = (newY - bottomPullStartY) / 2
          // After a trigger, bottomDismissed blocks further pulling until a release below the
          // ratio or leaving the bottom clears it. So the gesture right after a trigger cannot
          // pull.
          if (offsetY < 0 && !bottomDismissed) {
            translationY = offsetY
            val progress = abs(translationY.toDouble()) / bottomTriggerDistance
            childThreadToggleCallback?.onProgress(
              if (progress > 1.0) 1.0 else progress,
              progress >= bottomTriggerRatio
            )
            // Unlike the top pull, this vibration does not consult the vibrate-on-refresh setting.
            if (progress > bottomTriggerRatio && !vibrated) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE))
              } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(25)
              }
              vibrated = true
            }
            return true // consume event
          }
        }
        // A DOWN at the bottom clears any leftover top-pull state so the two gestures never mix.
        // The top start is kept when the same DOWN can also begin a top pull.
        MotionEvent.ACTION_DOWN -> {
          if (!(shouldInterceptPullToRefresh && scrollY == 0)) pullStartY = 0f
          isInterceptingPullToRefresh = false
          vibrated = false
          dismissTriggered = false
          bottomPulling = true
          bottomPullStartY = ev.rawY
        }
        else -> {}
      }
    }
    // If the content scrolled away from the bottom mid-gesture, the bottom state is dropped and
    // the listener is told the pull was cancelled.
    if (bottomPulling && !isScrolledToBottom()) {
      bottomPulling = false
      bottomDismissed = false
      bottomPullStartY = 0f
      animating = false
      childThreadToggleCallback?.onCancel()
    }

    // Same cleanup for a top pull once content has scrolled below the top.
    if (isInterceptingPullToRefresh && scrollY > 0) {
      isInterceptingPullToRefresh = false
      vibrated = false
      dismissTriggered = false
      pullStartY = 0f
      animating = false
      pullToRefreshCallback?.onCancel()
    }

    // 4. Nested Scroll
    if (!nestEnable) return super.onTouchEvent(ev)

    when (ev.action) {
      MotionEvent.ACTION_DOWN -> {
        lastTouchY = ev.y.toInt()
        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
        nestedOffset = 0
      }
      MotionEvent.ACTION_MOVE -> {
        val y = ev.y.toInt()
        // Positive when the finger moves up. For example, lastTouchY 500 and y 480 give dy 20.
        var dy = lastTouchY - y

        // The parent may take part of the delta first. The touch anchor is shifted by how far this
        // view moved in the window, so the next delta is not skewed.
        if (dispatchNestedPreScroll(0, dy, consumed, offsetInWindow)) {
          dy -= consumed[1]
          lastTouchY = y - offsetInWindow[1]
          nestedOffset += offsetInWindow[1]
        }

        lastTouchY = y - offsetInWindow[1]

        val oldY = scrollY
        // Scrolling is clamped at 0 for reporting. From scrollY 10 with dy -30, 10 px are consumed
        // and -20 px are left for the parent. The actual scroll is still done by super.
        val newScrollY = max(0, oldY + dy)
        val dyConsumed = newScrollY - oldY
        val dyUnconsumed = dy - dyConsumed

        if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetInWindow)) {
          lastTouchY -= offsetInWindow[1]
          nestedOffset += offsetInWindow[1]
        }
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        stopNestedScroll()
      }
    }
    return super.onTouchEvent(ev)
  }

  /**
   * Puts the view back at rest from outside and notifies the refresh listener of a cancel.
   * lastGestureTimeStamp is left as it is.
   */
  fun resetPull() {
    dismissTriggered = false
    alpha = 1f
    resetTranslation(0f, false)
    pullToRefreshCallback?.onCancel()
  }
  fun setChildThreadToggleCallback(childThreadToggleCallback: ChildThreadToggleListener) {
    this.childThreadToggleCallback = childThreadToggleCallback
  }
  fun setDestroyed(destroyed: Boolean) {
    this.isDestroyed = destroyed
  }
  fun setFragment(fragment: ThreadPageFragment) {
    this.fragment = fragment
  }
  fun setPull2ParentThreadMode(pull2ParentThreadMode: Boolean) {
    this.pull2ParentThreadMode = pull2ParentThreadMode
  }
  /**
   * When false, onTouchEvent skips all nested scroll dispatch.
   */
  fun setNestEnable(nestEnable: Boolean) { this.nestEnable = nestEnable }
  override fun setNestedScrollingEnabled(enabled: Boolean) { mChildHelper.setNestedScrollingEnabled(enabled) }
  fun setOnScrollChangedCallback(onScrollChangedCallback: ScrollChangedCallback) {
  }
  fun setPullToRefreshCallback(pullToRefreshCallback: PullToRefreshListener) {
    this.pullToRefreshCallback = pullToRefreshCallback
  }
  fun setShouldInterceptChildThreadToggle(shouldIntercept: Boolean) {
    shouldInterceptChildThreadToggle = shouldIntercept
  }
  fun setShouldInterceptPullToRefresh(shouldIntercept: Boolean) {
    shouldInterceptPullToRefresh = shouldIntercept
  }
  override fun startNestedScroll(axes: Int): Boolean {
    return mChildHelper.startNestedScroll(axes)
  }
  override fun stopNestedScroll() { mChildHelper.stopNestedScroll() }

  /**
   * Both listeners receive the same kind of signals: onProgress with a value from 0 to 1 and a
   * ready flag, onTrigger on a release past the ratio, and onCancel otherwise or when the pull is
   * abandoned.
   */
  interface ChildThreadToggleListener {
    fun onProgress(progress: Double, ready: Boolean)
    fun onTrigger()
    fun onCancel()
  }
  interface PullToRefreshListener {
    fun onProgress(progress: Double, ready: Boolean)
    fun onTrigger()
    fun onCancel()
  }
  interface ScrollChangedCallback

  /**
   * Scripts are dropped once the view is flagged destroyed. Otherwise they are posted to the UI
   * thread, and their results are ignored.
   */
  fun evaluateOnUiThread(script: String) {
    if (this.isDestroyed) return
    context.runOnUiThread { this@WebView.evaluateJavascript(script, null) }
  }
}
