package com.galteren.app

import android.content.Intent
import android.os.Looper
import com.galteren.app.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.forum.ForumServer

/** The forum-server stand-in on the port the build's setting names, started once per JVM. */
object TestServer {
    val server: ForumServer by lazy { ForumServer.start(System.getProperty("forum.port").toInt()) }
}

/**
 * Runs the main looper's due tasks, at most [max] of them, so that a task that posts itself again
 * cannot hold the test forever.
 */
fun idle(max: Int = 2000) {
    val looper = shadowOf(Looper.getMainLooper())
    var n = 0
    while (!looper.isIdle && n++ < max) looper.runOneTask()
}

/** Runs the main looper until [done] holds: the app's requests run on real background threads. */
fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The controller of the activity that [startApp] started last, to turn the screen. */
lateinit var appController: ActivityController<MasterActivity>

/** Starts the app from its launcher, as a user does, and waits for the home screen. */
fun startApp(): MasterActivity {
    TestServer.server
    appController = Robolectric.buildActivity(MasterActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
    val activity = appController.get()
    // A first start in a JVM is slow: the app's classes are loaded and instrumented.
    waitUntil(60) { activity.supportFragmentManager.fragments.any { it is MainActivity } }
    return activity
}
