/*
 * Holds a mutable ArrayList of Notification entries together with the Me object.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Me
import com.galteren.app.obj.Notification
import java.util.ArrayList

data class NotificationResponse(
    val notifications: ArrayList<Notification>,
    val me: Me
)
