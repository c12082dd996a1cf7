/*
 * Shows a settings row where the user picks a category from AppController.propertyResponse's
 * category_list, saving its cat_id as text under preferenceKey. The holder styles a horizontal
 * LinearLayout around a TextView tagged TITLE. bind turns the categories into parallel name and id
 * arrays, preselects the stored id's row and prepares a single-choice dialog. A tap first reports
 * onItemClick with SettingsItem.clickId and then opens the dialog. Choosing a row saves the id and
 * closes the dialog without calling the listener.
 */
package settings

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.floatDpToPx
import com.galteren.app.obj.Category
import com.galteren.app.utils.AppSettings

class CategoryChoiceItem: SettingsItem {

    val title: String
    val preferenceKey: String

    constructor(id: Int, title: String, preferenceKey: String, listener: ItemListener?): super(id, listener) {
        this.title = title
        this.preferenceKey = preferenceKey
    }

    class CategoryChoiceHolder(itemView: LinearLayout): RecyclerView.ViewHolder(itemView) {

        val titleView: TextView = itemView.findViewWithTag("TITLE")
        private var position = -1
        private var callback: ItemListener? = null

        init {
            itemView.orientation = LinearLayout.HORIZONTAL

            val tv = TypedValue()
            itemView.context.theme.resolveAttribute(R.attr.selectableItemBackground, tv, true)
            if (tv.resourceId != 0) {
                itemView.background = ContextCompat.getDrawable(itemView.context, tv.resourceId)
            }

            itemView.isClickable = true
            itemView.isFocusable = true
            itemView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

            titleView.textSize = 18f
            titleView.setTextColor(Color.parseColor("#FFFFFF"))
            titleView.setPadding(titleView.context.floatDpToPx(16f), titleView.context.floatDpToPx(16f), titleView.context.floatDpToPx(8f), titleView.context.floatDpToPx(16f))
        }

        fun bind(position: Int, context: Context, title: String, preferenceKey: String, callback: ItemListener) {
            this.position = position
            this.callback = callback

            val categories: ArrayList<Category> = AppController.propertyResponse!!.category_list

            // Index i of both arrays describes the same category, so a dialog index maps straight
            // to its id.
            val itemArray: Array<CharSequence?> = arrayOfNulls(categories.size)
            val valueArray: Array<CharSequence?> = arrayOfNulls(categories.size)
            for (i in categories.indices) {
                itemArray[i] = categories[i].name
                valueArray[i] = categories[i].cat_id.toString()
            }

            // Reading element 0 requires category_list to hold at least one category.
            var showValue: String = categories[0].cat_id.toString()
            try {
                // "-1" stands for no stored id, both as the default and when the read throws.
                showValue = AppSettings.getString2(preferenceKey, "-1")
            } catch (e: Exception) {
                e.printStackTrace()
                showValue = "-1"
            }

            // With ids ["4", "7"] and "7" stored, row 1 is preselected; an id that matches no
            // category gives -1, so no row starts checked.
            var selectedIdx = 0
            if (showValue != "-1") {
                selectedIdx = valueArray.indexOf(showValue)
            }

            val builder = AlertDialog.Builder(context, AppController.dialogStyle)
            builder.setTitle(title)
            builder.setSingleChoiceItems(
                itemArray,
                selectedIdx
            ) { dialog, idx ->
                AppSettings.edit2()
                    .putString(preferenceKey, valueArray[idx].toString()).apply()
                dialog.dismiss()
            }

            // Built once per bind, so the preselected row is the one stored when bind ran.
            val dialog = builder.create()

            itemView.setOnClickListener {
                // Reports the position captured by this bind before the dialog opens.
                this.callback?.onItemClick(position, SettingsItem.clickId, it)
                dialog.show()
            }
        }
    }
}
