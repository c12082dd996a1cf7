// Stand-in for the "bubble" popup-menu library (bubble.BubbleMenu), which cannot be had here: a
// plain android.widget.PopupMenu anchored on the view, with the members the app calls.
package bubble

import android.view.View
import android.widget.PopupMenu

/**
 * A popup of actions over a view: each action has a text, an icon and what a tap on it does.
 */
class BubbleMenu private constructor(private val anchor: View) {

    private class Action(val text: String, val iconRes: Int, val onClick: () -> Unit)

    private val actions = ArrayList<Action>()

    fun addAction(text: String, iconRes: Int, onClick: () -> Unit): BubbleMenu {
        actions.add(Action(text, iconRes, onClick))
        return this
    }

    fun show() {
        val popup = PopupMenu(anchor.context, anchor)
        actions.forEachIndexed { index, action ->
            popup.menu.add(0, index, index, action.text).setIcon(action.iconRes)
        }
        popup.setOnMenuItemClickListener { item ->
            actions[item.itemId].onClick()
            true
        }
        popup.show()
    }

    companion object {
        @JvmStatic
        fun on(anchor: View): BubbleMenu = BubbleMenu(anchor)
    }
}
