/*
 * Carries a planb boolean and a domain string, both non-null and read-only.
 */
package com.galteren.app.obj.json

data class PlanBJsonResponse (
    val planb: Boolean,
    val domain: String)
