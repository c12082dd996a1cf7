/*
 * Holds one session record: its device, session id, last-active text and current-device flag.
 */
package com.galteren.app.obj.json

data class SessionItem(
    val is_current_device: Boolean,
    val last_active_time_string: String,
    val device: SessionDevice,
    val session_id: String,
)
