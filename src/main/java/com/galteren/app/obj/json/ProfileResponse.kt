/*
 * Pairs a User with a Me value, both non-null and read-only.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Me
import com.galteren.app.obj.User

data class ProfileResponse(
    val user: User,
    val me: Me) {}
