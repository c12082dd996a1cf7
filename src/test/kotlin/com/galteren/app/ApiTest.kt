/*
 * Exercises the api classes end to end against TestServer's server under Robolectric. Each test
 * seeds members, categories or threads directly on the server, then signs in through AuthApi so
 * the stored token signs the later calls, and checks the parsed answers of one API family. Every
 * call goes through io, which runs it on a fresh single-thread executor and blocks until it
 * returns.
 */
package com.galteren.app

import com.galteren.app.api.AuthApi
import com.galteren.app.api.MeApi
import com.galteren.app.api.SystemPropertyApi
import com.galteren.app.api.ThreadApi
import com.galteren.app.api.UserApi
import com.galteren.app.obj.json.ContentJson
import com.galteren.app.utils.AppSettings
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

/** The api/ classes through NetworkClient against the forum-server stand-in, one test a family. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val server get() = TestServer.server
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own nanoTime suffix and its
     * emails, nicknames and categories don't clash on the shared server.
     */
    private val name = "api" + System.nanoTime()

    /** The app calls the API from worker threads; so do the tests. */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    private fun member(tag: String): Int = server.addUser("$name-$tag@example.com", "pw-$tag", "$name-$tag")

    private fun signIn(tag: String) = assertEquals(1, io { AuthApi().login("$name-$tag@example.com", "pw-$tag", "") }.success)

    @Test
    fun loginStoresTheTokenAndSignedCallsKnowTheMember() {
        member("a")
        // A wrong password answers success 0 and must leave no token stored.
        assertEquals(0, io { AuthApi().login("$name-a@example.com", "wrong", "") }.success)
        assertFalse(AppSettings.hasUserToken())
        signIn("a")
        val property = io { SystemPropertyApi().loadSystemProperty() }
        // The me block follows the stored token, so its nickname names the member who signed in.
        assertEquals("$name-a", property.response.me!!.nickname)
    }

    @Test
    fun createdThreadIsListedAndItsPageReadBack() {
        member("a"); signIn("a")
        val cat = server.addCategory(name)
        assertEquals(1, io { ThreadApi(ctx).createThreadInCategory(cat, "$name title", "$name body") }.success)
        // The category is new, so single() also proves nothing else is listed in it.
        val thread = io { ThreadApi(ctx).fetchThreadList(cat.toString()) }.response.items.single()
        assertEquals("$name title", thread.title)
        // fetchThreadPage answers raw JSON text, which is parsed here with Gson.
        val page = Gson().fromJson(io { ThreadApi(ctx).fetchThreadPage(thread.thread_id, 1) }, ContentJson::class.java)
        assertTrue(page.response.item_data[0].msg.contains("$name body"))
    }

    @Test
    fun aThreadTakesOneVotePerMember() {
        val author = member("a"); member("b"); signIn("b")
        val thread = server.addThread(author, server.addCategory(name), "t", "c")
        val first = io { ThreadApi(ctx).likeThread(thread) }
        assertEquals(1, first.response.thread.like_count)
        // A second vote from the same member is refused with success 0 and a non-zero error code.
        val again = io { ThreadApi(ctx).likeThread(thread) }
        assertEquals(0, again.success)
        assertTrue(again.error_code != 0)
    }

    @Test
    fun aReplyNotifiesTheThreadAuthor() {
        val author = member("a"); member("b"); signIn("b")
        val thread = server.addThread(author, server.addCategory(name), "t", "c")
        assertEquals(1, io { ThreadApi(ctx).postReply(thread, "$name reply", "", 0, true) }.success)
        // Signing in as the author replaces b's stored token, so the notifications read next are
        // a's.
        signIn("a")
        val list = io { MeApi.NotificationApi(ctx).getNotifications(1) }.response.notifications
        assertTrue(list.any { it.type == "reply" && it.thread?.thread_id == thread })
    }

    @Test
    fun followedAndBlockedMembersAreListed() {
        member("a"); val other = member("b"); signIn("a")
        assertEquals(1, io { UserApi(ctx).followUser(other.toString()) }.success)
        assertEquals(listOf("$name-b"), io { MeApi(ctx).getFollowingUsers() }.response.following_user_list.map { it.nickname })
        assertEquals(1, io { UserApi(ctx).blockUser(other.toString(), "spam") }.success)
        assertEquals("spam", io { MeApi(ctx).getBlockedUsers() }.response.blocked_user_list.single().block_remark?.reason)
    }

    @Test
    fun anUnreachableServerGivesAnErrorAnswerNotAnException() {
        val url = Utils.API_URL
        // API_URL is global; nothing is expected to answer on loopback port 1, and finally
        // restores the address so later tests still reach the server.
        Utils.API_URL = "http://127.0.0.1:1/api_v2/"
        try {
            val list = io { ThreadApi(ctx).fetchThreadList("1") }
            assertEquals(0, list.success)
            assertEquals(27020, list.error_code)
        } finally {
            Utils.API_URL = url
        }
    }
}
