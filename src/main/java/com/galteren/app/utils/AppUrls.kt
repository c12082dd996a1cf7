/*
 * Collects the app's fixed web addresses and package names as companion values shared across the
 * app; the API domain is read from Utils instead of being written here.
 */
package com.galteren.app.utils

import com.galteren.app.Utils

abstract class AppUrls {
    companion object {
        // API
        val apiDomain = Utils.API_DOMAIN

        // Websites
        val websiteUrl = "https://shortlink.example/"
        val shopPlusUrl = "https://forum.example/shop/plus"
        val gameUrl = "https://game.forum.example"
        val helpUrl = "https://help.forum.example"
        /**
         * Built from helpUrl by string template, so changing helpUrl moves this path too.
         */
        val verifyIntroUrl = "$helpUrl/verify/intro"
        
        // Social links
        val telegramUrl = "https://t.me/forum_official"
        val facebookUrl = "https://www.facebook.com/forum.example/"
        
        // Other
        val packageName = "com.galteren.app"
        /**
         * Gives "com.galteren.app.download".
         */
        val downloadPackageName = "$packageName.download"
    }
}
