/*
 * Describes a client device by four required strings: OS, OS version, model and browser.
 */
package com.galteren.app.obj.json

data class SessionDevice(val os: String,
                         val os_version: String,
                         val device_model: String,
                         val browser: String)
