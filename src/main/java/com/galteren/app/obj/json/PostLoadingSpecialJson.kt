/*
 * Pairs an optional show_on time window with an optional string collection; either may be null.
 */
package com.galteren.app.obj.json

data class PostLoadingSpecialJson (val show_on: PostLoadingSpecialShowOn?, val collection: List<String>?)
