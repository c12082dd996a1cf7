/*
 * Carries the single token string inside a GameTokenJson reply.
 */
package com.galteren.app.obj.json

data class GameTokenJsonResponse(val token: String)
