/*
 * Lets the user choose a selection from the postable categories, starting from the stored
 * "custom_cat" setting and saving it back as an integer array. onCreate builds the list from the
 * stored property JSON and passes the shared selectedIds list to the adapter. Menu actions change
 * that list in place and then notify the adapter. Saving writes the setting, sends a non-empty
 * selection to the API in the background, and finishes.
 */
package com.galteren.app

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.galteren.app.adapter.CustomCategoryAdapter
import com.galteren.app.api.MeApi
import com.galteren.app.obj.Category
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.LockableActivity
import com.galteren.app.activity.PasscodeActivity

class CustomCateActivity : LockableActivity() {

    /**
     * Set in onPause and never reset, so any finish after a pause reports RESULT_CANCELED.
     */
    private var paused = false
    /**
     * The adapter receives this same list instance, so the check-all action edits it directly and
     * relies on that sharing.
     */
    private val selectedIds = ArrayList<Int>()
    private val categories = ArrayList<Category>()
    private lateinit var mProperty: PropertyJson
    private lateinit var mAdapter: CustomCategoryAdapter
    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channelsort)

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)

        styleToolbar(toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "自選台設定"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        mProperty = Gson().fromJson(AppSettings.getProperty(), PropertyJson::class.java)
        // Only postable categories are offered, and the check-all comparison counts against this
        // filtered list.
        for (cat in mProperty.response.category_list) {
            if (cat.postable) {
                categories.add(cat)
            }
        }

        if (AppSettings.getString("custom_cat") != "") {
            // The setting holds a JSON integer array; for example, [3,7] parses into ids 3 and 7.
            val arr: IntArray = Gson().fromJson(
                AppSettings.getString("custom_cat"),
                IntArray::class.java
            )
            for (i in arr) {
                selectedIds.add(i)
            }
        }
        mAdapter = CustomCategoryAdapter(this, selectedIds, categories)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.setAdapter(mAdapter)

    }

    private fun onSaveDialogConfirm(di: DialogInterface, i: Int) {
        saveSelection()
    }

    private fun onDiscardDialogConfirm(di: DialogInterface, i: Int) {
        finish()
    }

    private fun saveSelection() {
        val las = mAdapter.getSelectedIds()
        // Builds the array text by hand, so ids 3 and 7 give "[3,7]", the format that onCreate
        // reads back.
        var str = "["
        var count = 0
        for (c in las) {
            str += if (count == 0) "$c" else ",$c"
            ++count
        }
        str += "]"

        // An empty selection skips the API call and stores an empty string instead of an array.
        if (las.isEmpty() == true) {
            str = ""
        } else {
            // update API
            launchIo {
                MeApi(applicationContext).updateCustomCategory(str)
            }
        }

        // save to settings
        AppSettings.edit2().putString("custom_cat", str).apply()
        // The API update runs asynchronously, so the activity can finish before the update
        // completes.
        finish()
    }

    override fun finish() {
        if (paused) {
            setResult(RESULT_CANCELED)
        } else {
            setResult(PasscodeActivity.RESULT_PIN_SUCCESS)
        }
        super.finish()
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onBackPressed() {
        // Back always prompts first: saving goes through saveSelection, and discarding finishes
        // without writing anything.
        AlertDialog.Builder(this, AppController.getAlertDialogTheme())
            .setTitle("儲存設定")
            .setMessage("是否儲存是次修改之變更?")
            .setPositiveButton("儲存") { di, i -> onSaveDialogConfirm(di, i) }
            .setNegativeButton("取消並離開") { di, i -> onDiscardDialogConfirm(di, i) }
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_customcate, menu)
        val size = menu.size()

        for (i in 0..(size - 1)) {
            val item: MenuItem = menu.getItem(i)
            Utils.setThemedElements(this, item)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item.itemId == R.id.menu_save) {
            saveSelection()
            return true
        } else if (item.itemId == R.id.action_checkall) {
            // Works as a toggle: if the selected count equals the number of listed categories, it
            // clears everything, and otherwise it selects every category id.
            if (mAdapter?.getSelectedIds()?.size == categories.size) {
                selectedIds.clear()
                mAdapter?.notifyDataSetChanged()
            } else {
                selectedIds.clear()
                for (c in categories) selectedIds.add(c.cat_id)
                mAdapter?.notifyDataSetChanged()
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
