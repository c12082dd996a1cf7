/*
 * Holds a list of blocked users together with a required Me record.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Me
import com.galteren.app.obj.User

data class BlockUserResponse(
	val blocked_user_list: ArrayList<User>,
	val me: Me
)
