/*
 * Shows a fixed toast when ProviderInstaller reports Play Services as unavailable.
 */
package com.galteren.app

import android.content.Context

object PlayServicesNotFoundHandler : (Context) -> Unit {

    override fun invoke(context: Context) {
        context.showToastSafely("Google Play Services 找不到")
    }

}
