/*
 * Holds nullable start_time and end_time longs; being var, they can be changed after construction.
 */
package com.galteren.app.obj.json

data class PostLoadingSpecialShowOn (var start_time: Long?, var end_time: Long?)
