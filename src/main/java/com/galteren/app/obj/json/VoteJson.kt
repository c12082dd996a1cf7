/*
 * Vote reply envelope: status code, server time, error details and a non-null VoteResponse.
 */
package com.galteren.app.obj.json

data class VoteJson(val success : Int, val server_time : Long, val error_code : Int, val error_message : String?, val response : VoteResponse)
