/*
 * Lets the user reorder categories by dragging, starting from the property JSON held in
 * AppSettings. onCreate parses that JSON into mProperty and copies its category_list into
 * categories, which backs the adapter. Drag starts go through a listener that hands the row to the
 * ItemTouchHelper. Saving writes categories back into mProperty, sends their ids to MeApi, stores
 * the JSON locally and finishes. Resetting fetches the server list and only refreshes the screen.
 * finish reports a cancelled result once onPause has run, and otherwise the PIN success code.
 */
package com.galteren.app

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager

import app.databinding.ChannelSortBinding

import com.google.gson.Gson
import com.galteren.app.adapter.ChannelSortAdapter
import com.galteren.app.api.MeApi
import com.galteren.app.api.SystemPropertyApi
import com.galteren.app.obj.Category
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.ItemTouchCallback
import com.galteren.app.views.LockableActivity
import com.galteren.app.activity.PasscodeActivity

class SettingSortActivity : LockableActivity() {

    private lateinit var binding: ChannelSortBinding
    private lateinit var mProperty: PropertyJson
    /**
     * Passed to the adapter by reference, so saveOrder reads whatever order this list holds when
     * it is called; a reset replaces its contents rather than the list itself.
     */
    private val categories = ArrayList<Category>()

    private var adapter: ChannelSortAdapter? = null
    private var itemTouchHelper: ItemTouchHelper? = null

    private var changed = false
    /**
     * Set by onPause and never cleared here, so any finish after the activity has once been paused
     * reports RESULT_CANCELED.
     */
    private var paused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ChannelSortBinding.inflate(layoutInflater)
        setContentView(binding.root)
        styleToolbar(binding.toolbar)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = "討論區排列"

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The whole parsed property is kept so saveOrder can write it back with only category_list
        // replaced.
        mProperty = Gson().fromJson(AppSettings.property, PropertyJson::class.java)
        categories.addAll(mProperty.response.category_list)
        adapter = ChannelSortAdapter(this, categories, object : ChannelSortAdapter.DragStartListener {
            override fun onDragStart(viewHolder: ChannelSortAdapter.ChannelSortViewHolder) {
                // changed is set when a drag starts or a reset loads, so back press then asks to
                // save.
                changed = true
                itemTouchHelper?.startDrag(viewHolder)
            }
        })

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.adapter = adapter
        // The helper is built after the adapter, but the drag listener reads itemTouchHelper only
        // when a drag starts, by which time it is set.
        itemTouchHelper = ItemTouchHelper(ItemTouchCallback(adapter!!))
        itemTouchHelper!!.attachToRecyclerView(binding.recyclerView)
    }

    override fun onBackPressed() {
        // Only a drag or a reset raises the save prompt; otherwise back leaves at once.
        if (changed) {
            val dialog = AlertDialog.Builder(this, AppController.getDialogStyle())
                    .setTitle("儲存設定")
                    .setMessage("是否儲存是次修改之變更?")
                    .setPositiveButton("儲存") { dialogInterface, _ -> saveOrder() }

                    .setNegativeButton("取消並離開") { dialogInterface, _ -> finish() }
            dialog.show()
        } else {
            finish()
        }
    }

    private fun saveOrder() {
        mProperty.response.category_list.clear()
        mProperty.response.category_list.addAll(categories)
        // Builds an id array in display order: cat_ids 3, 1, 7 give "[3" then ",1" then ",7" and
        // finally "[3,1,7]"; an empty list gives "[]".
        var ids = "["
        for (c in categories.indices) {
            if (c == 0) {
                ids += categories[c].cat_id.toString()
            } else {
                ids += ",${categories[c].cat_id}"
            }
        }
        ids += "]"

        // The server call runs in the background and its result is not read, so the local save and
        // finish below do not wait for it.
        launchIo { MeApi(applicationContext).updateCategoryList(ids) }

        AppSettings.edit2()
                .putString("mProperty", Gson().toJson(mProperty))
                .putBoolean("category_sorted", true)
                .apply()
        finish()
    }

    private fun resetToDefault() {
        // Sends an empty id list, then reloads the system property; the loaded order only replaces
        // the list on screen and is stored only if the user saves afterwards.
        launchIo {
            val r = MeApi(applicationContext).updateCategoryList("[]")

            val p = SystemPropertyApi().loadSystemProperty(applicationContext)
            if (p.success == 1) {
                // List and adapter changes go to the UI thread because this block runs on the IO
                // launcher.
                runOnUiThread {
                    categories.clear()
                    categories.addAll(p.response.category_list)
                    changed = true
                    adapter?.notifyDataSetChanged()
                }
            }
            // Either call failing shows one toast, even when a successful property load has
            // already refreshed the list.
            if (r.success != 1 || p.success != 1) showToastSafely(this@SettingSortActivity, "還原失敗")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_channelorder, menu)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Themes each inflated menu item in turn.
            Utils.setThemedElements(this, item)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item.itemId == R.id.menu_save) {
            saveOrder()
            return true
        } else if (item.itemId == R.id.menu_default) {
            val dialog = AlertDialog.Builder(this, AppController.getDialogStyle())
                    .setTitle("還原預設值")
                    .setMessage("把排序還原為預設值?")
                    .setPositiveButton("還原") { dialogInterface, _ -> resetToDefault() }
                    .setNegativeButton("不了", null)
            dialog.show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun finish() {
        // A pause, such as leaving the app, turns any later exit into RESULT_CANCELED instead of
        // the PIN success code.
        if (paused) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            setResult(PasscodeActivity.RESULT_PIN_SUCCESS)
        }
        super.finish()
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }
}
