/*
 * Pairs a success flag with a non-null PlanBJsonResponse payload as one immutable value.
 */
package com.galteren.app.obj.json

data class PlanBJson (
    val success: Boolean,
    val response: PlanBJsonResponse)
