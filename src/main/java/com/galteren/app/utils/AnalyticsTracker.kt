/*
 * Sends Firebase Analytics events, one public method per user action. Each method gathers its
 * parameters into a map, turns it into a Bundle with toBundle, and passes it to logEvent, which
 * sends it under the string name held by the AnalyticsEvent constant. Several methods also read
 * AppSettings when they are called, so the reading mode they report is the setting at that moment.
 * The one-line wrappers at the end send the same events as the methods they call.
 */
package com.galteren.app.utils

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.galteren.app.AppConfig
import com.galteren.app.obj.PushNotify

class AnalyticsTracker(firebase: FirebaseAnalytics) {
  /**
   * Uses the constructor parameter rather than analytics, because init blocks and property
   * initializers run in declaration order and analytics is not yet assigned at this point.
   */
  init {
    if (AppConfig.DEVELOP) {
      firebase.setUserProperty("device_group", "ksjnavadskljh")
    }
  }

  private val analytics = firebase
  /**
   * Each constant holds the exact event name sent to Firebase. The names are case-sensitive and
   * differ in style, so Share sends "share" while ShareReply sends "Share_Reply". Renaming a
   * constant does not change the logged name, but editing the string does.
   */
  enum class AnalyticsEvent(private val eventName: String) {
    AppLaunch("App_Launch"),
    PushNotifyReceive("Push_Receive"),
    PushNotifyClick("Push_Click"),
    Search("Search"),
    ShareReply("Share_Reply"),
    Share("share"),
    ViewPost("View_Post"),
    LoadPage("Load_Page"),
    Gallery("Gallery"),
    Hitbag("Hitbag"),
    SlideShow("GallerySlideShow"),
    JumpToPost("JumpToPost"),
    SortByScore("SortByScore"),
    ShortCut("Create_Shortcut"),
    BlockUser("BlockUser"),
    PopPlayer("MediaPlayer"),
    NestedQuote("NestedQuote"),
    UIClick("UIClick");

    fun getEventName(): String {
      return eventName
    }
  }

  /**
   * Sent through .name, so renaming a constant here or in ClickWidget changes the logged value,
   * for example ThreadPager is logged as "ThreadPager".
   */
  enum class ClickOrigin {
    GallerySlideShow,
    ThreadStraight,
    ThreadPager,
  }

  enum class ClickWidget {
    Bookmark,
    Reply,
    Like,
    Dislike,
    PageMenu,
    ScrollToBottom,
    Pin,
    Teleport
  }

  /**
   * Only Int values keep a numeric type. Everything else, Booleans included, is stored as its
   * toString form, so isMember true arrives as the string "true" and thread_id 512 arrives as the
   * int 512.
   */
  private fun Map<String, Any>.toBundle(): Bundle {
    val bundle = Bundle()
    for ((k, v) in this) {
      when (v) {
        is Int -> {
          bundle.putInt(k, v)
        }

        else -> {
          bundle.putString(k, v.toString())
        }
      }
    }
    return bundle
  }

  private fun logEvent(analyticsEvent: AnalyticsEvent, bundle: Bundle) {
    analytics.logEvent(analyticsEvent.getEventName(), bundle)
  }

  /**
   * Collects the current AppSettings flags at call time. AppVersionCode is an Int and stays
   * numeric, while the Boolean flags reach Firebase as "true" or "false" strings.
   */
  fun logAppLaunch() {
    val isMember = AppSettings.hasUserToken()
    val isPlus = AppSettings.isPlusUser()
    val isPushReceive = AppSettings.isReceiveNotify()
    val isFeaturedReceive = AppSettings.isReceiveFeatured()
    val isPasscodeReq = AppSettings.isSlimeEnabled()
    val isOTPReq = AppSettings.getBoolean2("delbanEemils", false)
    val isCustomBGReq = AppSettings.isCustomBgEnabled()
    // The same setting_viewpager check is repeated in logLoadPage, logPopPlayer, logShare,
    // logShareReply, logSortByScore and logViewPost, so a new label has to be changed in each of
    // them.
    val readingMode =
      if (AppSettings.getBoolean2("setting_viewpager", false)) "ViewPager" else " Straight"
    val map = mapOf(
      "AppVersion" to "17.2.5",
      "AppVersionCode" to 7010436,
      "isMember" to isMember,
      "isPlus" to isPlus,
      "isPushEnabled" to isPushReceive,
      "isFeaturedEnabled" to isFeaturedReceive,
      "isPasscodeEnabled" to isPasscodeReq,
      "isOTPEnabled" to isOTPReq,
      "isCustomBGEnabled" to isCustomBGReq,
      "readingMode" to readingMode
    )
    logEvent(AnalyticsEvent.AppLaunch, map.toBundle())
  }

  fun logBlockUser() {
    logEvent(AnalyticsEvent.BlockUser, Bundle())
  }

  /**
   * Sends both enum names as strings, e.g. origin "ThreadStraight" with widget "Bookmark".
   */
  fun logUIClick(origin: ClickOrigin, widget: ClickWidget) {
    logEvent(
      AnalyticsEvent.UIClick, mapOf(
        "origin" to origin.name,
        "widget" to widget.name
      ).toBundle()
    )
  }

  fun logGallery(title: String, id: Int) {
    logEvent(
      AnalyticsEvent.Gallery, mapOf(
        "thread_title" to title,
        "thread_id" to id
      ).toBundle()
    )
  }


  /**
   * The totalPic argument is sent under the key "position".
   */
  fun logSlideShow(title: String, id: Int, totalPic: Int) {
    logEvent(
      AnalyticsEvent.SlideShow, mapOf(
        "thread_title" to title,
        "thread_id" to id,
        "position" to totalPic,
      ).toBundle()
    )
  }


  fun logHitbag(title: String, id: Int, hitbagCount: Int) {
    logEvent(
      AnalyticsEvent.Hitbag, mapOf(
        "thread_title" to title,
        "thread_id" to id,
        "hitbag_count" to hitbagCount
      ).toBundle()
    )
  }

  fun logJumpToPost(origin: ClickOrigin, title: String, id: Int, page: Int) {
    logEvent(
      AnalyticsEvent.JumpToPost, mapOf(
        "origin" to origin.name,
        "thread_title" to title,
        "thread_id" to id,
        "page" to page,
      ).toBundle()
    )
  }

  /**
   * view_type reflects the reading mode at the moment the page is logged, not when the thread was
   * opened.
   */
  fun logLoadPage(id: Int, page: Int) {
    val viewType =
      if (AppSettings.getBoolean2("setting_viewpager", false)) "ViewPager" else " Straight"
    logEvent(
      AnalyticsEvent.LoadPage, mapOf(
        "thread_id" to id,
        "page" to page,
        "view_type" to viewType
      ).toBundle()
    )
  }

  /**
   * Unlike most events here, thread_id and post_id are String parameters, so Firebase receives
   * them as strings, while stack_id stays an int.
   */
  fun logNestedQuote(threadId: String, postId: String, stackId: Int) {
    logEvent(
      AnalyticsEvent.NestedQuote, mapOf(
        "thread_id" to threadId,
        "post_id" to postId,
        "stack_id" to stackId
      ).toBundle()
    )
  }

  fun logPopPlayer(title: String, id: Int, source: String) {
    val viewType =
      if (AppSettings.getBoolean2("setting_viewpager", false)) "ViewPager" else " Straight"
    logEvent(
      AnalyticsEvent.PopPlayer, mapOf(
        "thread_title" to title,
        "thread_id" to id,
        "view_type" to viewType,
        "source_type" to source
      ).toBundle()
    )
  }

  /**
   * Each PushNotify field is stored as an int if it is an Int, and otherwise as its string form.
   */
  fun logPushNotifyClick(pushNotify: PushNotify) {
    val notifyType = pushNotify.type
    val notifyRefId = pushNotify.ref_id
    logEvent(
      AnalyticsEvent.PushNotifyClick,
      mapOf("NotifyType" to notifyType, "NotifyRefId" to notifyRefId).toBundle()
    )
  }

  fun logPushNotifyReceive(pushNotify: PushNotify) {
    val notifyType = pushNotify.type
    val notifyRefId = pushNotify.ref_id
    logEvent(
      AnalyticsEvent.PushNotifyReceive,
      mapOf("NotifyType" to notifyType, "NotifyRefId" to notifyRefId).toBundle()
    )
  }

  /**
   * Maps the numeric search type to a label: 10 gives "thread", 100 gives "author", and any other
   * code, e.g. 5, gives "unknown".
   */
  fun logSearch(query: String, cat: Int, subCat: Int, type: Int) {
    val searchType = when (type) {
      10 -> "thread"
      100 -> "author"
      else -> "unknown"
    }
    logEvent(
      AnalyticsEvent.Search, mapOf(
        "query" to query,
        "cat_id" to cat,
        "sub_cat_id" to subCat,
        "type" to searchType,
      ).toBundle()
    )
  }

  fun logShare(title: String, id: Int) {
    val viewType =
      if (AppSettings.getBoolean2("setting_viewpager", false)) "ViewPager" else " Straight"
    logEvent(
      AnalyticsEvent.Share, mapOf(
        "thread_title" to title,
        "thread_id" to id,
        "view_type" to viewType
      ).toBundle()
    )
  }

  /**
   * share_mode is "LINK ONLY" when isLink is true, and "THUMBNAIL" otherwise.
   */
  fun logShareReply(title: String, id: Int, isLink: Boolean) {
    val viewType =
      if (AppSettings.getBoolean2("setting_viewpager", false)) "ViewPager" else " Straight"
    logEvent(
      AnalyticsEvent.ShareReply, mapOf(
        "thread_title" to title,
        "thread_id" to id,
        "view_type" to viewType,
        "share_mode" to (if (isLink) "LINK ONLY" else "THUMBNAIL")
      ).toBundle()
    )
  }

  /**
   * useImage is a Boolean, so with_thumbnail is sent as the string "true" or "false", while
   * shortcut_count stays numeric.
   */
  fun logShortCut(title: String, id: Int, useImage: Boolean, shortcutCount: Int) {
    logEvent(
      AnalyticsEvent.ShortCut, mapOf(
        "thread_title" to title,
        "thread_id" to id,
        "with_thumbnail" to useImage,
        "shortcut_count" to shortcutCount
      ).toBundle()
    )
  }

  fun logSortByScore(title: String, id: Int) {
    val viewType =
      if (AppSettings.getBoolean2("setting_viewpager", false)) "ViewPager" else " Straight"
    logEvent(
      AnalyticsEvent.SortByScore, mapOf(
        "thread_title" to title,
        "thread_id" to id,
        "view_type" to viewType
      ).toBundle()
    )
  }

  fun logViewPost(title: String, id: Int) {
    val viewType =
      if (AppSettings.getBoolean2("setting_viewpager", false)) "ViewPager" else " Straight"

    logEvent(
      AnalyticsEvent.ViewPost, mapOf(
        "thread_title" to title,
        "thread_id" to id,
        "view_type" to viewType
      ).toBundle()
    )
  }

  // Names the callers use for the events above
  fun logThreadView(title: String, id: Int) = logViewPost(title, id)
  fun logShareThread(title: String, id: Int) = logShare(title, id)
  fun logHotSort(title: String, id: Int) = logSortByScore(title, id)
  fun logQuoteView(threadId: String, postId: String, stackId: Int) = logNestedQuote(threadId, postId, stackId)
  fun logGalleryView(title: String, id: Int) = logGallery(title, id)
  /**
   * total is sent as hitbag_count of the Hitbag event.
   */
  fun logGallerySelection(title: String, id: Int, total: Int) = logHitbag(title, id, total)
  /**
   * Only logs a LoadPage event. Nothing is stored by this class.
   */
  fun addRecent(threadId: Int, page: Int) = logLoadPage(threadId, page)
  /**
   * postCount is sent as shortcut_count.
   */
  fun addShortcutEntry(title: String, threadID: Int, hasImage: Boolean, postCount: Int) = logShortCut(title, threadID, hasImage, postCount)
}
