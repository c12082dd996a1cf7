/*
 * One emoji category: icons nested as rows of strings, with two nullable show-condition fields.
 */
package com.galteren.app.obj.json

data class Emoji(
	var cat: String,
	var icons: List<List<String>>,
	var show_on: ShowOn?,
	var show_on_2: List<ShowOn2Conditions>?
)
