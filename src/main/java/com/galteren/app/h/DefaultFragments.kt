package com.galteren.app.h

import androidx.fragment.app.Fragment

/**
 * The page PrivateMessageActivity shows first. The code names no endpoint for private messages
 * (only the obj/json PM models exist), so the page has nothing to list and stays empty.
 */
object DefaultFragments {
    fun create(): Fragment = Fragment()
}
