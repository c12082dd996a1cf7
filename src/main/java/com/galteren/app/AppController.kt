/*
 * Starts the app process. onCreate sets up logging, security providers, cookies, preferences, the
 * Room database and theming, then builds one OkHttp client that Fresco and Coil also use, starts
 * the ad SDK and requests the push token. It keeps each result in a companion field that the rest
 * of the app reads statically. Order matters: context is assigned before applyTheme, and the
 * cookie jar before the client that uses it. The companion also carries session state and alias
 * getters, and its lateinit fields throw if they are read before onCreate has assigned them.
 */
package com.galteren.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Build
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.multidex.MultiDexApplication
import androidx.room.Room
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.ComponentRegistry
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.google.android.gms.tasks.Task
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.galteren.app.R
import com.galteren.app.obj.FilterKeyword
import com.galteren.app.obj.Me
import com.galteren.app.obj.json.EnvironmentConfigJson
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.obj.json.PropertyResponse
import com.galteren.app.room.GALTERENRoom
import com.galteren.app.utils.AdFactory
import com.galteren.app.utils.AnalyticsTracker
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.ImageCache
import okhttp3.OkHttpClient
import org.conscrypt.Conscrypt
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.security.Security
import java.util.UUID

class AppController : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // FirebaseInitProvider normally runs before this; on a host that creates providers after
        // the application (Robolectric) this starts Firebase. It returns the app if it exists.
        FirebaseApp.initializeApp(this)
        crashlytics = FirebaseCrashlytics.getInstance()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        logger = AnalyticsTracker(FirebaseAnalytics.getInstance(this))
        // Kept in the companion so static helpers such as applyTheme, getColor and
        // loadEnvironmentConfig can reach the application without a parameter; it must be set
        // before applyTheme runs further down.
        context = this
        // Position 1 makes Conscrypt the most preferred JCA provider, so TLS and crypto lookups
        // that name no provider resolve to it first.
        Security.insertProviderAt(Conscrypt.newProvider(), 1)

        try {
            // Each failure here is only reported through a handler object that shows a toast;
            // startup carries on whatever the outcome.
            ProviderInstaller.installIfNeeded(context)
        } catch (e: GooglePlayServicesRepairableException) {
            context.runOnUiThread2(PlayServicesExpiredHandler)
        } catch (e: GooglePlayServicesNotAvailableException) {
            context.runOnUiThread2(PlayServicesNotFoundHandler)
        } catch (e: Exception) {
            context.runOnUiThread2(ExceptionToastHandler(e))
        }

        Utils.preventWebViewCrashBug(context)

        val cookieJar = SetCookieCache()
        val cookiePersistent = SharedPrefsCookiePersistor(context)
        // The in-memory SetCookieCache is backed by SharedPreferences, so cookies survive process
        // restarts; the OkHttp client built below needs this jar to be non-null.
        Companion.cookieJar = PersistentCookieJar(cookieJar, cookiePersistent)

        mPref = PreferenceManager.getDefaultSharedPreferences(context)
        // Generates a random install id on the first launch only; later launches find it and keep
        // it.
        if (mPref.getStringOrEmpty("UUID").isEmpty()) {
            mPref.edit().putString("UUID", UUID.randomUUID().toString()).apply()
        }

        // All three conditions must hold: auto sign-off is on, its stored time (compared with
        // currentTimeMillis, so in milliseconds) has passed, and clear-data is chosen. Only then
        // is flagDoomsDay stored as true.
        if (AppSettings.isAutoSignoffEnabled() && System.currentTimeMillis() > AppSettings.getAutoSignoff() && AppSettings.isAutoSignoffClearData()) {
            AppSettings.sharedPreferencesEditor.putBoolean("flagDoomsDay", true).apply()
        }

        // Runs only in DEVELOP builds whose saved domain or endpoint key differs from "prod". The
        // API URL is then rebuilt from both lookup tables: a non-prod domain key with endpoint
        // "prod" joins that domain's baseUrls entry with apiPaths["prod"].
        if (AppConfig.DEVELOP && (AppSettings.getDevForceAPIDomain() != "prod" || AppSettings.getDevForceAPIEndpoint() != "prod")) {
            val domain = AppSettings.getDevForceAPIDomain()
            val endpoint = AppSettings.getDevForceAPIEndpoint()
            Utils.setAPI_URL(AppConfig.baseUrls[domain] + AppConfig.apiPaths[endpoint])
        }

        dataFilesDir = File(filesDir, "assets")
        if (!dataFilesDir.exists()) {
            // mkdir creates just this one level; loadEnvironmentConfig reads config.json from this
            // same directory.
            dataFilesDir.mkdir()
        }

        // Room applies the registered migrations in sequence from the stored version, so a
        // version-3 file brought to 6 runs 3→4, 4→5 and 5→6. An upgrade step with no registered
        // migration makes Room fail when it opens the database.
        database = Room.databaseBuilder(this, GALTERENRoom::class.java, "galteren-room")
            .addMigrations(Migration1To2())
            .addMigrations(Migration2To3())
            .addMigrations(Migration3To4())
            .addMigrations(Migration4To5())
            .addMigrations(Migration5To6())
            .build()

        // Fills screenWidth, screenHeight and displayMetrics, replacing the 1080×1920 defaults.
        initScreenSize(this)

        dialogStyle = R.style.DialogDark
        // densityDpi is divided by the 160 dpi baseline, so 480 dpi gives 3.0.
        density = (resources.displayMetrics.densityDpi / 160f)
        // Overwrites the dialogStyle set just above and also sets bottomSheetStyle from the saved
        // theme; it calls context.setTheme, so context must already be assigned.
        applyTheme()

        if (!mPref.contains("UUID")) {
            mPref.edit().putString("UUID", UUID.randomUUID().toString()).apply()
        }

        val fakeUserAgentHosts = listOf("i.board.example", "board.example", "boardhub.example")

        // This one client carries cookies and User-Agent rewriting for API calls, Fresco and Coil;
        // the !! holds because the jar was assigned earlier in onCreate.
        val okHttpClient = OkHttpClient.Builder()
            .cookieJar(Companion.cookieJar!!)
            .addInterceptor(UserAgentInterceptor(fakeUserAgentHosts))
            .build()
        Companion.okHttpClient = okHttpClient

        val imagePipelineConfig = OkHttpImagePipelineConfigFactory.newBuilder(this, okHttpClient)
            .setDownsampleEnabled(true)
            .build()
        // Fresco fetches through the shared client, so image requests get the same cookies and
        // headers.
        Fresco.initialize(this, imagePipelineConfig)

        // gif library
        val context = applicationContext
        // Coil also shares the client. Its memory cache may take up to 30% of the app's available
        // memory, and its disk cache 268435456 bytes, which is 256 MiB.
        coil = ImageLoader.Builder(context)
            .okHttpClient(okHttpClient)
            .memoryCache { MemoryCache.Builder(context).maxSizePercent(0.3).build() }
            .diskCache {
                DiskCache.Builder().directory(ImageCache.getDiskCacheDir(context))
                    .maxSizeBytes(268435456L).build()
            }
            .components(ComponentRegistry.Builder().apply {
                // API 28 and later decode animated images with the platform ImageDecoder; older
                // versions fall back to Coil's GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    add(ImageDecoderDecoder.Factory())
                else
                    add(GifDecoder.Factory())
            }.build()).build()

        // The mediation provider is set before initializeSdk; onAppLovinInit runs once the SDK
        // reports its configuration.
        AppLovinSdk.getInstance(this).setMediationProvider("max")
        AppLovinSdk.getInstance(this).initializeSdk { onAppLovinInit(this, it) }
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, Companion.context)

        logger.logAppLaunch()

        try {
            // The token arrives asynchronously and onFcmTokenFetched stores it; only exceptions
            // thrown while requesting it reach the catch and go to Crashlytics.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onFcmTokenFetched(task) }
        } catch (e: Exception) {
            if (crashlytics != null) {
                crashlytics!!.recordException(e)
            }
        }

        // -1 marks a creation time that was never stored, so it is stamped on the first launch and
        // kept afterwards.
        if (AppSettings.getCreateTime() == -1) {
            AppSettings.updateCreateTime()
        }

        // Created before the stored property is read, so that loadAdConfig below has an instance.
        adHelper = AdFactory()

        // The saved property JSON is parsed on each launch. A parse or load failure is printed and
        // leaves propertyResponse as it was; an ad_config missing at any level only logs.
        if (AppSettings.getHydrogenParticle().isNotEmpty()) {
            Utils.log("[SYS] Applying preference property")
            try {
                val propertyJson = Gson().fromJson(AppSettings.getHydrogenParticle(), PropertyJson::class.java)
                propertyResponse = propertyJson.response
                val adConfig = propertyJson.response?.config?.android?.ad_config
                if (adConfig != null) {
                    adHelper!!.loadAdConfig(adConfig)
                } else {
                    Utils.omfg("[SYS] ad_config is null, aborting")
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Runs as the AppLovin initialization callback: if the SDK returns settings, it mutes ads and
     * turns off location collection and verbose logging.
     */
    private fun onAppLovinInit(app: AppController, configuration: AppLovinSdkConfiguration) {
        Utils.log("[ADS] Applovin INIT, CountryCode -> " + configuration.countryCode)
        val settings = AppLovinSdk.getInstance(app).settings
        if (settings != null) {
            settings.isMuted = true
            settings.setLocationCollectionEnabled(false)
            settings.setVerboseLogging(false)
        }
    }

    /**
     * A failed task only logs, so any token stored earlier stays.
     */
    private fun onFcmTokenFetched(task: Task<String>) {
        if (task.isSuccessful) {
            val token = task.result
            Utils.log("[FCM] FCM TOKEN = $token")
            AppSettings.setFCtMToken(token)
        } else {
            Utils.log("[FCM] Unable to fetch fcm token")
        }
    }

    companion object {

        // crashlytics controller
        var crashlytics: FirebaseCrashlytics? = null

        // firebase analytics instance
        var firebaseAnalytics: FirebaseAnalytics? = null

        /**
         * Built in onCreate with the shared OkHttp client and an animated-image decoder.
         */
        lateinit var coil: ImageLoader

        lateinit var logger: AnalyticsTracker

        lateinit var context: Context

        // shared preferences - settings
        lateinit var mPref: SharedPreferences

        // file directory of all stuffs
        lateinit var dataFilesDir: File

        lateinit var mTheme: String

        /**
         * Null until onCreate builds it.
         */
        var database: GALTERENRoom? = null

        // resolution related
        var density = 1f
        /**
         * Defaults in use until initScreenSize runs.
         */
        var screenWidth = 1080
        var screenHeight = 1920

        /**
         * These hold 1 until applyTheme stores a style resource id.
         */
        var dialogStyle = 1
        var bottomSheetStyle = 1
        val recentList: AnalyticsTracker get() = logger
        var items: ArrayList<FilterKeyword> = arrayListOf()

        // real display metrics of the default display
        var displayMetrics: DisplayMetrics = DisplayMetrics()

        var retryCount = 0
        var pageIndex = 0
        var locale = ""
        var currentUser: Me? = null
        var fontSize = 0
        var develop = false
        var debugLogging = false
        var property: PropertyJson? = null
        var propertyResponse: PropertyResponse? = null
        var cookieJar: PersistentCookieJar? = null
        // The client built in onCreate (cookie jar + UserAgentInterceptor); API calls share it
        var okHttpClient: OkHttpClient? = null
        var environmentConfig: EnvironmentConfigJson? = null
        var networkReady = false
        var lastSyncTime = 0L

        var testMode = false

        var adHelper: AdFactory? = null

        var adsReady = false
        var premium = false

        var lastCheckTime: Long = -1

        var sessionId: String = ""

        // Set by MasterActivity from the window insets and its fragment switches
        var statusBarHeight = 0
        var navigationBarHeight = 0
        var threadPageCount = 0
        var isRecreating = false

        /** Post ids the user muted, kept in settings by Utils.invalidateMutedPost. */
        val mutedPosts: ArrayList<String> by lazy { Utils.loadMutedPostList() }

        // Names the callers use for the members above
        val appContext: Context @JvmName("appContextValue") get() = context
        fun getAppContext(): Context = context
        val prefs: SharedPreferences get() = mPref
        val theme: String @JvmName("themeValue") get() = mTheme
        fun getTheme(): String = mTheme
        fun getThemeName(): String = mTheme
        val dialogTheme: Int @JvmName("dialogThemeValue") get() = dialogStyle
        fun getDialogTheme(): Int = dialogStyle
        @JvmName("dialogStyleValue") fun getDialogStyle(): Int = dialogStyle
        fun getAlertDialogTheme(): Int = dialogStyle
        @JvmName("bottomSheetStyleValue") fun getBottomSheetStyle(): Int = bottomSheetStyle
        @JvmName("crashlyticsValue") fun getCrashlytics(): FirebaseCrashlytics? = crashlytics
        val analytics: FirebaseAnalytics? @JvmName("analyticsValue") get() = firebaseAnalytics
        fun getAnalytics(): FirebaseAnalytics? = firebaseAnalytics
        val analyticsTracker: AnalyticsTracker get() = logger
        fun analyticsTracker(): AnalyticsTracker = logger
        fun getImageLoader(): ImageLoader = coil
        fun getFilesDir(): File = dataFilesDir
        @JvmName("screenWidthValue") fun getScreenWidth(): Int = screenWidth
        fun getColor2(colorRes: Int): Int = getColor(colorRes)
        @JvmName("localeValue") fun getLocale(): String = locale
        /**
         * Returns locale under another name.
         */
        val postMeta: String get() = locale
        @JvmName("sessionIdValue") fun getSessionId(): String = sessionId
        /**
         * Stores the domain in sessionId, so getSessionId returns it afterwards.
         */
        fun setPostHtmlDomain(domain: String) { sessionId = domain }
        fun setKeywordFilterList(list: ArrayList<FilterKeyword>) { items = list }
        @JvmName("currentUserValue") fun setCurrentUser(user: Me?) { currentUser = user }
        /**
         * me, isDebugLogging and TEST_MODE read and write the same backing fields as currentUser,
         * debugLogging and testMode.
         */
        var me: Me?
            get() = currentUser
            set(value) { currentUser = value }
        var isDebugLogging: Boolean
            get() = debugLogging
            @JvmName("setDebugLoggingValue") set(value) { debugLogging = value }
        val isTestMode: Boolean @JvmName("isTestModeValue") get() = testMode
        var TEST_MODE: Boolean
            get() = testMode
            set(value) { testMode = value }

        // The challenge screen: it clears the flag that promptRecaptraWebView set and stamps the
        // time (seconds) that isCompletedRecaptraRecently reads.
        var challengeRequired: Boolean
            get() = networkReady
            set(value) { networkReady = value }
        var challengeTime: Long
            get() = lastSyncTime
            set(value) { lastSyncTime = value }

        /**
         * initialize screen information
         *
         * @param context resource context
         */
        fun initScreenSize(context: Context) {
            // gather screen dimensions
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // getSize gives the area available to the app, which can exclude system bars, while
            // getRealMetrics fills in the full physical display, so the two can differ.
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            screenWidth = size.x
            screenHeight = size.y
            display.getRealMetrics(displayMetrics)
        }

        fun loadEnvironmentConfig() {
            // Uses the same assets directory as dataFilesDir; when the file is missing,
            // environmentConfig keeps its previous value.
            val config = File(File(context.filesDir, "assets"), "config.json")
            if (config.exists()) {
                val reader = BufferedReader(FileReader(config))
                // The reader is closed in finally even when Gson throws; the exception still
                // reaches the caller.
                try {
                    environmentConfig = Gson().fromJson(reader, EnvironmentConfigJson::class.java)
                } finally {
                    reader.close()
                }
            }
        }

        /**
         * The settings screen's "setting_display_theme" list is carried into "theme_dark", the
         * value the theme is read from, before the theme is applied.
         */
        fun updateTheme() {
            // Any selection other than "light" stores theme_dark true, so "dark" gives true; the
            // current theme string is the default when no selection is saved.
            AppSettings.sharedPreferencesEditor.putBoolean("theme_dark", AppSettings.getString("setting_display_theme", AppSettings.getThemeString()) != "light").apply()
            applyTheme()
        }

        fun applyTheme() {
            mTheme = AppSettings.getThemeName()
            // Only the exact name "light" picks the light styles; any other value, including
            // empty, selects the dark set.
            if (mTheme == "light") {
                context.setTheme(R.style.AppTheme_Light)
                dialogStyle = R.style.DialogLight
                bottomSheetStyle = R.style.BottomSheetLight
            } else {
                context.setTheme(R.style.AppTheme)
                dialogStyle = R.style.DialogDark
                bottomSheetStyle = R.style.BottomSheetDark
            }
        }

        // resolve a color resource, using the themed getter where available
        fun getColor(colorRes: Int): Int {
            // Below API 23 the Resources getter is used, which resolves the color without the
            // theme.
            return if (Build.VERSION.SDK_INT >= 23) context.getColor(colorRes) else context.resources.getColor(colorRes)
        }

    }
}
