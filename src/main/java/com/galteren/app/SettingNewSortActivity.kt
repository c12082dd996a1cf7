/*
 * Shows the user's categories as a draggable list, with a pinned section followed by named groups,
 * and saves the pinned ids back to the server. The list starts from the property JSON in
 * AppSettings: populateMenuItems flattens it into header and category rows in menuItems, and
 * topCategoryIds keeps the pinned ids in order. SortAdapter and ItemTouchHelper edit these two
 * shared lists when the user drags or taps a row. saveOrder serialises the pinned rows, stores the
 * server's answer and finishes. Any drag, tap or reset sets hasChanges, which makes back
 * navigation ask before leaving.
 */
package com.galteren.app

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import app.databinding.ChannelSortBinding
import com.google.gson.Gson
import com.galteren.app.adapter.SortAdapter
import com.galteren.app.api.MeApi
import com.galteren.app.api.SystemPropertyApi
import com.galteren.app.obj.ObjMenuItem
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.ItemTouchCallback
import com.galteren.app.views.LockableActivity
import com.galteren.app.activity.PasscodeActivity

class SettingNewSortActivity : LockableActivity() {
    private lateinit var binding: ChannelSortBinding
    private lateinit var property: PropertyJson
    /**
     * One flat list holds both header rows (MODE_TYPE, with a null category) and category rows, in
     * the server's group order, so list positions are adapter positions.
     */
    private val menuItems = ArrayList<ObjMenuItem>()
    /**
     * Holds pinned ids in display order; the click handler uses its size as the end of the pinned
     * block and as the insert position.
     */
    private val topCategoryIds = ArrayList<Int>()
    private var adapter: SortAdapter? = null
    private var showAdult = false
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Set by onPause and never cleared, so any later finish reports RESULT_CANCELED.
     */
    private var paused = false
    private var hasChanges = false
    /**
     * Guards saveOrder against a second request while one is running; it is cleared only when the
     * save fails.
     */
    private var saving = false

    /**
     * Rebuilds both lists from scratch, so a call made after a reset discards any local
     * reordering.
     */
    private fun populateMenuItems(input: PropertyJson) {
        menuItems.clear()
        topCategoryIds.clear()
        input.response.fixed_category_list?.forEach { fixed ->
            // An unnamed group is the pinned section
            if (fixed.name.isNotEmpty()) menuItems.add(ObjMenuItem(ObjMenuItem.MODE_TYPE, fixed.name, null))
            else menuItems.add(ObjMenuItem(ObjMenuItem.MODE_TYPE, "置頂", null))
            // Category 29 is kept only when showAdult is set or Utils.isUser() is true; every
            // other category passes.
            fixed.cat_list.filter { showAdult || it.cat_id != 29 || Utils.isUser() }.forEach {
                if (fixed.name.isNotEmpty()) {
                    menuItems.add(ObjMenuItem(ObjMenuItem.MODE_ITEM_NORMAL, it.name, it))
                } else {
                    menuItems.add(ObjMenuItem(ObjMenuItem.MODE_ITEM_TOP, it.name, it))
                    topCategoryIds.add(it.cat_id)
                }
            }
        }
    }

    private fun refreshProperty() {
        launchIo {
            // Sends an empty pinned list first, then reloads the properties so the rebuilt list
            // reflects that cleared state.
            val r = MeApi(applicationContext).setBookmarkCategory("[]")
            val output = SystemPropertyApi().loadSystemProperty(applicationContext)
            if (output.success == 1) {
                // List mutation and adapter notification run on the UI thread, and hasChanges is
                // set so leaving still prompts.
                runOnUiThread { populateMenuItems(output); hasChanges = true; adapter?.notifyDataSetChanged() }
            }
            if (r.success != 1 || output.success != 1) showToastSafely(this@SettingNewSortActivity, "還原失敗")
        }
    }

    /**
     * Walks menuItems from the top and collects category ids until it reaches a header whose name
     * differs from the pinned header.
     */
    private fun saveOrder() {
        if (saving) return; saving = true
        // Build a JSON array of the category ids in the pinned section
        var out = "["; var count = 0
        for (item in menuItems) {
            if (item.itemMode != ObjMenuItem.MODE_TYPE) {
                out += (if (count == 1) item.category!!.cat_id else ",${item.category!!.cat_id}")
            } else if (item.name != "置頂") break
            count++
        }
        out += "]"
        launchIo {
            val output = MeApi(applicationContext).setBookmarkCategory(out)
            if (output.success == 1) {
                // The cached property is patched with the server's returned groups, and then
                // persisted with the category_sorted flag, so the next screen that reads
                // AppSettings sees the new order.
                property.response.fixed_category_list!!.clear()
                property.response.fixed_category_list!!.addAll(output.response!!.fixed_category_list!!)
                AppSettings.edit2().putString("mProperty", Gson().toJson(property)).putBoolean("category_sorted", true).apply()
                finish()
            } else {
                showToastSafely(this, "儲存失敗"); saving = false
            }
        }
    }

    override fun finish() {
        // A pause at any point in the activity's life makes the result RESULT_CANCELED; otherwise
        // the caller receives PasscodeActivity.RESULT_PIN_SUCCESS.
        if (paused) {
            setResult(RESULT_CANCELED)
        } else {
            setResult(PasscodeActivity.RESULT_PIN_SUCCESS)
        }
        super.finish()
    }

    override fun onBackPressed() {
        // The prompt appears only after a drag, a tap or a reset has changed the order.
        if (hasChanges) {
            AlertDialog.Builder(this, AppController.getDialogTheme())
                    .setTitle("儲存設定")
                    .setMessage("是否儲存是次修改之變更?")
                    .setPositiveButton("儲存") { _, _ -> saveOrder() }
                    .setNegativeButton("取消並離開") { _, _ -> finish() }
                    .show()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ChannelSortBinding.inflate(layoutInflater)
        setContentView(binding.root)
        styleToolbar(binding.toolbar)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = "討論區排列"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        property = Gson().fromJson(AppSettings.property, PropertyJson::class.java)
        // A stored user token alone enables adult categories; otherwise it depends on the
        // setting_adult preference.
        showAdult = AppSettings.hasUserToken() || AppSettings.getBoolean2("setting_adult", false)
        populateMenuItems(property)
        adapter = SortAdapter(this, menuItems, topCategoryIds, object : SortAdapter.OnStartDragListener {
            override fun onStartDrag(viewHolder: SortAdapter.SortViewHolder) {
                hasChanges = true
                itemTouchHelper?.startDrag(viewHolder)
            }
        })
        adapter!!.setItemClickListener(object : SortAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                hasChanges = true
                val category = menuItems[position].category!!
                // Tapping a pinned row unpins it, while tapping an unpinned row pins a copy of it
                // and leaves its original row in its group.
                if (topCategoryIds.contains(category.cat_id)) {
                    // Remove the category from the pinned section
                    var removeIndex = -1
                    // The search assumes the pinned header sits at index 0, so pinned rows occupy
                    // indices 1..topCategoryIds.size. Exceptions from an index past the end or
                    // from a header row are ignored.
                    for (index in 1..topCategoryIds.size) {
                        try {
                            if (menuItems[index].category!!.cat_id == category.cat_id) {
                                menuItems.removeAt(index)
                                removeIndex = index
                            }
                        } catch (e: Exception) {}
                    }
                    // Index 0 is the header, so a positive index means a pinned row was actually
                    // removed.
                    if (removeIndex > 0) {
                        topCategoryIds.remove(category.cat_id)
                        adapter!!.notifyItemRemoved(removeIndex)
                        adapter!!.notifyItemRangeChanged(removeIndex, menuItems.size)
                    }
                } else {
                    topCategoryIds.add(category.cat_id)
                    // The id is added first, so the new size is the slot just after the last
                    // pinned row. For example, with the header at 0 and two pinned rows at 1 and
                    // 2, the size becomes 3 and the row is inserted at index 3.
                    menuItems.add(topCategoryIds.size, ObjMenuItem(ObjMenuItem.MODE_ITEM_TOP, category.name, category))
                    adapter!!.notifyItemInserted(topCategoryIds.size)
                    adapter!!.notifyItemRangeChanged(topCategoryIds.size, menuItems.size)
                }
            }
        })
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        (binding.recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        binding.recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.adapter = adapter
        // The callback receives the same adapter, so drags reorder the lists that saveOrder later
        // reads.
        itemTouchHelper = ItemTouchHelper(ItemTouchCallback(adapter!!))
        itemTouchHelper!!.attachToRecyclerView(binding.recyclerView)
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_channelorder, menu)
        repeat(menu.size()) { Utils.setThemedElements(this, menu.getItem(it)) }
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar home button takes the same path as back, so unsaved changes prompt in
            // both cases.
            onBackPressed()
            return true
        } else if (item.itemId == R.id.menu_save) {
            saveOrder()
            return true
        } else if (item.itemId == R.id.menu_default) {
            AlertDialog.Builder(this, AppController.getDialogTheme())
                    .setTitle("還原預設值")
                    .setMessage("把排序還原為預設值?")
                    .setPositiveButton("還原") { _, _ -> refreshProperty() }
                    .setNegativeButton("不了", null)
                    .show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }
}
