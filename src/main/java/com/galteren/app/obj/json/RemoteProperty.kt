/*
 * Wraps a single value of type lih_kg under the same name.
 */
package com.galteren.app.obj.json

data class RemoteProperty(val lih_kg: lih_kg)
