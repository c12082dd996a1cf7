/*
 * Rewrites the User-Agent header on each request that passes through the client it is added to.
 * Hosts in the given list get Utils.USER_AGENT, and all other hosts get Utils.FAKE_USER_AGENT.
 */
package com.galteren.app

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class UserAgentInterceptor(private val hosts: List<String>) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // This is an exact string match on the host, so an unlisted subdomain such as
        // cdn.board.example gets the FAKE_USER_AGENT value.
        val fake = !hosts.contains(request.url.host)
        // header() replaces any User-Agent already set rather than adding a second one.
        val newRequest = request.newBuilder().header(
            "User-Agent",
            if (fake) Utils.FAKE_USER_AGENT else Utils.USER_AGENT
        ).build()
        return chain.proceed(newRequest)
    }

}
