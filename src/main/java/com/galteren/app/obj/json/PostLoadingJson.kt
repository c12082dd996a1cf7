/*
 * Holds an optional default string list and an optional list of special entries; either may be
 * null.
 */
package com.galteren.app.obj.json

data class PostLoadingJson (val default: List<String>?, val special: List<PostLoadingSpecialJson>?)
