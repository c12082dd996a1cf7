/*
 * Wraps one non-null list of integers named backfill; the empty braces add nothing.
 */
package com.galteren.app.obj.json

data class PropertyBackfill (val backfill: List<Int>) {}
