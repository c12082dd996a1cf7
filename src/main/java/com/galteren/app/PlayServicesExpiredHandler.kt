/*
 * Shows a fixed toast when ProviderInstaller reports Play Services as repairable.
 */
package com.galteren.app

import android.content.Context

object PlayServicesExpiredHandler : (Context) -> Unit {

    override fun invoke(context: Context) {
        context.showToastSafely("Google Play Services 過期")
    }

}
