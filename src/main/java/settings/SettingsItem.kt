/*
 * Base type for settings rows, giving each an id and an optional listener, plus the callback
 * interface and the shared click-type codes that holders pass to it.
 */
package settings

import android.view.View

abstract class SettingsItem(
    val id: Int,
    val listener: ItemListener? = null
) {
    interface ItemListener {
        fun onItemClick(position: Int, clickType: Int, view: View)
        fun onValueChanged(position: Int, value: Any)
    }
    
    companion object {
        // Click event types
        private var firstEventId = 9000
        private var secondEventId = 9001
        var clickId = 9002
            private set
        var longClickId = 9003
            private set
    }
}
