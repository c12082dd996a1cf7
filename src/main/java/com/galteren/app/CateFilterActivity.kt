/*
 * Lets the user reorder one category's subcategories by dragging and toggle which of them act as
 * filters, then saves both choices to the server. The category arrives as an intent extra, and its
 * subcategory list is handed to the adapter in onCreate. Drags and bookmark toggles change that
 * list and set isDirty, which decides whether leaving asks to save first. Saving sends the ordered
 * list, then the filter list, then reloads the system property, caches it in AppSettings and
 * finishes. Resetting sends empty lists and refills the same list from the reloaded property.
 */
package com.galteren.app

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.databinding.CateFilterBinding
import com.google.gson.Gson
import com.galteren.app.adapter.CategoryFilterAdapter
import com.galteren.app.api.MeApi
import com.galteren.app.api.SystemPropertyApi
import com.galteren.app.obj.Category
import com.galteren.app.obj.SubCategory
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.ItemTouchCallback
import com.galteren.app.views.LockableActivity

class CateFilterActivity : LockableActivity() {
    private lateinit var binding: CateFilterBinding
    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbar: Toolbar
    private var adapter: CategoryFilterAdapter? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Holds the rows the adapter shows; applyProperty clears and refills this same list before
     * notifyDataSetChanged, so it is never replaced by another list.
     */
    private val subCategories = ArrayList<SubCategory>()
    /**
     * Stops a second save from starting while one is running; it is reset only on failure, because
     * a successful save finishes the activity.
     */
    private var isSaving = false
    /**
     * Set by drags and filter toggles; only when true does back or up show the save prompt.
     */
    private var isDirty = false
    private lateinit var property: PropertyJson
    private lateinit var category: Category

    /**
     * Copies the sub_category list of every category in the property whose cat_id matches this
     * one; with no match the list stays empty, and a matching entry with a null sub_category
     * throws.
     */
    private fun applyProperty(p: PropertyJson) {
        subCategories.clear()
        for (c in p.response.category_list) {
            if (c.cat_id == category.cat_id) subCategories.addAll(c.sub_category!!)
        }
    }

    private fun reloadCategories() {
        launchIo {
            // Sending "[]" for both the list and the filter clears the user's settings. The
            // results of these two calls are checked after the property is reloaded.
            val r1 = MeApi(applicationContext).updateSubcategoryList(category.cat_id, "[]")
            val r2 = MeApi(applicationContext).updateSubcategoryFilter(category.cat_id, "[]")
            val p = SystemPropertyApi().loadSystemProperty()
            // The property is cached and the list refreshed only if the reload itself succeeded,
            // whatever the two clearing calls returned.
            if (p.success == 1) {
                AppSettings.editor().putString("mProperty", Gson().toJson(p)).putBoolean("sub_cate_updated", true).apply()
                // The list is refilled and the adapter is notified on the UI thread.
                runOnUiThread { applyProperty(p); adapter?.notifyDataSetChanged() }
            }
            // A failure toast is shown if any of the three calls failed, so it can appear even
            // after the list was refreshed.
            if (r1.success != 1 || r2.success != 1 || p.success != 1) runOnUiThread { showToastSafely(this@CateFilterActivity, "還原失敗") }
        }
    }

    private fun confirmSave(d: DialogInterface, w: Int) { saveFilters() }
    private fun confirmLeave(d: DialogInterface, w: Int) { finish() }
    private fun confirmReset(d: DialogInterface, w: Int) { reloadCategories() }

    private fun saveFilters() {
        // Repeated taps on save or on the dialog's save button return here until the current
        // attempt fails.
        if (isSaving) return
        isSaving = true
        // ids are sent as a JSON-style array, e.g. "[1,2,3]"
        var ids = "["
        // Only orderable rows are sent, in their current order; for orderable ids 4, 7 and 2 the
        // string becomes "[4,7,2]", and with none it stays "[]".
        for (c in subCategories) {
            if (!c.orderable) continue
            ids += if (ids.length == 1) c.sub_cat_id.toString() else ",${c.sub_cat_id}"
        }
        ids += "]"
        launchIo {
            val s1 = MeApi(applicationContext).updateSubcategoryList(category.cat_id, ids)
            if (s1.success == 1) {
                ids = "["
                for (c in subCategories) {
                    // The filter list takes any row with is_filter set, orderable or not, in list
                    // order.
                    if (!c.is_filter) continue
                    ids += if (ids.length == 1) c.sub_cat_id.toString() else ",${c.sub_cat_id}"
                }
                ids += "]"
                val s2 = MeApi(applicationContext).updateSubcategoryFilter(category.cat_id, ids)
                if (s2.success == 1) {
                    // The stored JSON is what other screens read back from "mProperty";
                    // "sub_cate_updated" is set alongside it.
                    property = SystemPropertyApi().loadSystemProperty()
                    if (property.success == 1) {
                        AppSettings.editor().putString("mProperty", Gson().toJson(property)).putBoolean("sub_cate_updated", true).apply()
                        finish()
                    } else { runOnUiThread { showToastSafely(this@CateFilterActivity, "儲存失敗") }; isSaving = false }
                } else { runOnUiThread { showToastSafely(this@CateFilterActivity, "儲存失敗") }; isSaving = false }
            } else { runOnUiThread { showToastSafely(this@CateFilterActivity, "儲存失敗") }; isSaving = false }
        }
    }

    override fun onBackPressed() {
        if (isDirty) {
            AlertDialog.Builder(this, AppController.dialogStyle)
                .setTitle("儲存設定").setMessage("是否儲存是次修改之變更?")
                .setPositiveButton("儲存") { d, w -> confirmSave(d,w) }
                .setNegativeButton("取消並離開") { d, w -> confirmLeave(d,w) }
                .show()
        } else finish()
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        binding=CateFilterBinding.inflate(layoutInflater); setContentView(binding.root); setSupportActionBar(binding.toolbar)
        recyclerView=binding.recyclerView; toolbar=binding.toolbar
        // Requires a "category" parcelable extra; without it the activity throws during creation.
        category=intent.extras!!.getParcelable("category")!!
        supportActionBar?.title="分台設定 - ${category.name}"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        subCategories.addAll(category.sub_category!!)

        val listener = object : CategoryFilterAdapter.OnDragStartListener {
            override fun onStartDrag(holder: CategoryFilterAdapter.CategoryViewHolder) {
                isDirty = true; itemTouchHelper?.startDrag(holder)
            }
        }
        adapter = CategoryFilterAdapter(this, subCategories, listener)

        adapter!!.setBookmarkListener(object : CategoryFilterAdapter.OnBookmarkClickListener {
            override fun onItemClick(v: View, p: Int) {
                // Rows that are not filterable ignore the bookmark tap and leave isDirty
                // unchanged.
                if (subCategories[p].filterable) {
                    subCategories[p].is_filter = !subCategories[p].is_filter
                    adapter!!.notifyItemChanged(p); isDirty = true
                }
            }
        })

        recyclerView.layoutManager = LinearLayoutManager(this)
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        // The touch helper is stored so the drag listener above can start drags by calling
        // startDrag with a row's holder.
        val cb = ItemTouchCallback(adapter!!); val h = ItemTouchHelper(cb); itemTouchHelper = h; h.attachToRecyclerView(recyclerView)

        val el = Utils.toolbarElementColor
        toolbar.setTitleTextColor(el); toolbar.navigationIcon?.setColorFilter(el, PorterDuff.Mode.SRC_IN)
        Utils.setThemedElements(this, toolbar); Utils.themeSystemBar(this, this)
    }

    override fun onCreateOptionsMenu(m: Menu): Boolean { menuInflater.inflate(R.menu.menu_channelorder, m); return true }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up goes through onBackPressed, so it also asks to save when there are unsaved edits.
            android.R.id.home -> { onBackPressed(); true }
            R.id.menu_save -> { saveFilters(); true }
            // Reset asks for confirmation first; only the positive button calls reloadCategories,
            // and it leaves isDirty as it was.
            R.id.menu_default -> {
                AlertDialog.Builder(this, AppController.dialogStyle)
                    .setTitle("還原預設值").setMessage("把排序還原為預設值?")
                    .setPositiveButton("還原") { d, w -> confirmReset(d,w) }
                    .setNegativeButton("不了", null).show(); true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
