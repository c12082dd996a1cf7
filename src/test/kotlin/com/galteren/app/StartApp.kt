package com.galteren.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (run only when named with -Dtest=StartApp): the forum-server
 * stand-in with a little content, the app from its launcher, and the text of the screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = TestServer.server
        val member = server.addUser("demo@example.com", "demo1234", "示範用戶")
        val talk = server.addCategory("吹水")
        server.addReply(server.addThread(member, talk, "大家好", "第一個主題，歡迎回覆。"), member, "你好！")
        println("forum-server stand-in: ${server.baseUrl()}")
        val activity = startApp()
        println("== ${activity.javaClass.simpleName}: ${activity.supportFragmentManager.fragments.map { it.javaClass.simpleName }}")
        printTexts(activity.window.decorView, "")
    }

    private fun printTexts(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), "$indent  ")
    }
}
