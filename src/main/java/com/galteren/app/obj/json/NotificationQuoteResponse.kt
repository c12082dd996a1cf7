/*
 * Pairs one Thread with a mutable ArrayList of QuoteReply items and the Me object.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Me
import com.galteren.app.obj.QuoteReply
import com.galteren.app.obj.Thread
import java.util.ArrayList

data class NotificationQuoteResponse(
    val thread: Thread,
    val items: ArrayList<QuoteReply>,
    val me: Me
)
