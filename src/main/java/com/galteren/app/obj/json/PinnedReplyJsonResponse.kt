/*
 * Groups a user, a me user and a pinned post as one immutable value; all three are non-null.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Post
import com.galteren.app.obj.User

data class PinnedReplyJsonResponse(val user: User, val me: User, val pinned_post: Post) {

}
