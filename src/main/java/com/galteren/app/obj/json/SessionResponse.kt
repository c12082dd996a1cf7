/*
 * Session payload: a list of session items plus an optional Me value.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Me

data class SessionResponse(
    val item_list: ArrayList<SessionItem>,
    val me: Me?
)
