/*
 * Pairs the list of followed users with the Me object sent alongside.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Me
import com.galteren.app.obj.User

data class FollowingUserResponse(
    val following_user_list: ArrayList<User>,
    val me: Me
)
