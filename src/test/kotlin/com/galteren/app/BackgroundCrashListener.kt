package com.galteren.app

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Under Robolectric the bound SessionLifecycleService of Firebase Sessions has no real binder, so
 * its background thread throws; Crashlytics' handler then ends the JVM (System.exit) when no
 * default handler is set. A default handler that only prints keeps the test JVM alive.
 */
class BackgroundCrashListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("uncaught in ${thread.name}: $e") }
    }
}
