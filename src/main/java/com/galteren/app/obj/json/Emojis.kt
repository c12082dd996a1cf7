package com.galteren.app.obj.json

/**
 * Wraps a mutable list of Emoji categories in a single object.
 */
data class Emojis(
	var emojis: ArrayList<Emoji>
)
