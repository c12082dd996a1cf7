package com.galteren.app

import com.google.firebase.messaging.FirebaseMessaging

/**
 * Single shared no-argument action; invoking it deletes the FCM token.
 */
class FirebaseMessagingAction private constructor() : () -> Unit {

    companion object {
        val instance = FirebaseMessagingAction()
    }

    override fun invoke() {
        FirebaseMessaging.getInstance().deleteToken()
    }
}
