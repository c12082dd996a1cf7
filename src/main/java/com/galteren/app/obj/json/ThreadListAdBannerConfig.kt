/*
 * Wraps one show_on setting, which is nullable, so it may be absent.
 */
package com.galteren.app.obj.json

data class ThreadListAdBannerConfig(val show_on: AdConfigShowOnCategory?)
