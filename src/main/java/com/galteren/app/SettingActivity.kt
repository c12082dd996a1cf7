/*
 * Runs a preferences screen backed by R.xml.settings. It wires click and change listeners onto
 * individual preferences and reacts to saved-preference changes while it is registered as a
 * listener. Theme, orientation and fullscreen are applied in onCreate from stored values, and
 * applied again in onSharedPreferenceChanged when those keys change. Backup and restore copy the
 * SQLite database file to and from a backup.db under external storage, each behind a confirmation
 * dialog and a permission check. Storage summaries are filled at the end of onCreate from the
 * history table's row count and the recursive size of the cache directory.
 */
package com.galteren.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceCategory
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson
import com.lb.material_preferences_library.custom_preferences.ListPreference
import com.lb.material_preferences_library.custom_preferences.SwitchPreference
import com.galteren.app.activity.CustomBGCreatorActivity
import com.galteren.app.activity.WAStickerPickerActivity
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.utils.AppSettings as PreferenceHelper
import com.galteren.app.views.ToolbarActivity

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class SettingActivity : ToolbarActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    override fun getPreferenceXml(): Int {
        return R.xml.settings
    }


    /**
     * Sums the byte length of every regular file under dir, recursing into subdirectories. A null
     * dir adds 0, and so does a directory whose listFiles returns null. For example, files of 300
     * and 700 bytes plus a subfolder holding 1,000 bytes yield 2,000.
     */
    private fun directorySize(dir: File?): Long {
        var size: Long = 0
        if (dir != null) {
            val files = dir.listFiles()
            if (files != null) {
                for (file in files) {
                    size += if (file.isFile)
                        file.length()
                    else
                        directorySize(file)
                }
            }
        }
        return size
    }

    @SuppressLint("SdCardPath")
    private fun backupDatabase() {
        // Stops before touching any file when Utils.requestPermission returns false; nothing
        // retries the backup here.
        if (!Utils.requestPermission(this))
            return
        val f = File(Environment.getExternalStorageDirectory(), resources.getString(R.string.downloadpath))
        // Creates the download folder first, because FileOutputStream cannot create a missing
        // parent directory and would throw.
        f.mkdirs()
        val currentDBPath = "/data/data/com.galteren.app/databases/LIHK.db"
        val backupDBPath = resources.getString(R.string.downloadpath) + "/backup.db"
        val currentDB = File(currentDBPath)
        val backupDB = File(Environment.getExternalStorageDirectory().toString() + "/" + backupDBPath)
        try {
            // Copies only when the live database file exists; otherwise no backup file is written
            // and a failure toast is shown.
            if (currentDB.exists()) {
                // use closes both streams even if copyTo throws, and the exception then reaches
                // the catch below, which reports failure. An existing backup.db is truncated and
                // overwritten, as the run_backup dialog warns.
                FileInputStream(currentDB).use { src ->
                    FileOutputStream(backupDB).use { dst -> src.copyTo(dst, 1024) }
                }
                showToast("備份資料庫成功")
            } else {
                showToast("備份資料庫失敗")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showToast("備份資料庫失敗")
        }

    }

    @SuppressLint("SdCardPath")
    private fun restoreDatabase() {
        if (!Utils.requestPermission(this))
            return
        val f = File(Environment.getExternalStorageDirectory(), resources.getString(R.string.downloadpath))
        f.mkdirs()
        val currentDBPath = "/data/data/com.galteren.app/databases/LIHK.db"
        val backupDBPath = resources.getString(R.string.downloadpath) + "/backup.db"
        val currentDB = File(currentDBPath)
        val backupDB = File(Environment.getExternalStorageDirectory().toString() + "/" + backupDBPath)
        try {
            // Restore is the reverse copy: backup.db must exist, and its bytes overwrite the live
            // database file in place through the same 1024-byte buffered copy.
            if (backupDB.exists()) {
                FileInputStream(backupDB).use { src ->
                    FileOutputStream(currentDB).use { dst -> src.copyTo(dst, 1024) }
                }
                showToast("還原資料庫成功")
            } else {
                showToast("還原資料庫失敗")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showToast("還原資料庫失敗")
        }

    }


    /**
     * Fills two summaries: the row count of the history table, and the cache directory size in MB.
     */
    private fun updateStorageSummaries() {
        val pref = findPreference("rewind_count")
        val pref2 = findPreference("cache_count")

        val context = applicationContext

        val dir = context.cacheDir

        try {
            val db = Utils.getReadableDatabase()
            // Only _id is selected, and cursor.count gives the row count, so 42 rows show as "42
            // 筆". Any database error is printed and leaves that summary as it was.
            val cursor = db.query("history", arrayOf("_id"), null, null, null, null, null)
            pref?.summary = "${cursor.count} 筆"
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (dir != null) {
            val fileSize = directorySize(dir)
            // Divides bytes by 1,000,000 and keeps one decimal: 2,500,000 bytes becomes "2.5 MB",
            // and an empty cache shows "0.0 MB".
            val freeSize = java.lang.String.format("%.1f", fileSize.toDouble() / 1000000f)
            pref2.summary = "$freeSize MB"
        }
    }

    /**
     * Picks the style from AppController's theme name. setTheme only affects views inflated
     * afterwards, so onCreate calls this before super.onCreate. A later theme change passes
     * recreate = true so the activity is rebuilt with the new style.
     */
    private fun applyTheme(recreate: Boolean = false) {
        if (AppController.getThemeName() == "light") {
            setTheme(R.style.AppTheme_Light)
            Utils.themeSystemBar(this, this)
        } else {
            setTheme(R.style.AppTheme)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Setting systemUiVisibility to 0 clears every system UI visibility flag the
                // window had.
                this.window.decorView.systemUiVisibility = 0
            }
        }
        if (recreate)
            recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)

        // Here the lock only forces portrait; turning it off later is handled in
        // onSharedPreferenceChanged.
        if (PreferenceHelper.getBoolean("setting_lockorientation", false)) {
            try {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (PreferenceHelper.getBoolean("setting_fullscreen", false)) {
            // Sets FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN, which would otherwise
            // override it and keep the status bar shown.
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            this.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        }
        // Every step up to the catch shares one try. An exception in any step, such as a null
        // findPreference result or a failed cast, skips the remaining wiring. The code after the
        // catch still registers the listener, colours the toolbar and fills the storage summaries.
        try {
            val versionPref = findPreference("version")
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // Appends a fixed suffix to the installed versionName.
            versionPref.summary = pInfo.versionName + " α41"

            findPreference("facebook").setOnPreferenceClickListener {
                openUrl(this, "https://social.example/forum/")
                true
            }
            findPreference("whatsapp_stickers").setOnPreferenceClickListener {
                startActivity(Intent(this, WAStickerPickerActivity::class.java))
                true
            }
            findPreference("push_setting").setOnPreferenceClickListener {
                startActivity(Intent(this, SettingNotifyActivity::class.java))
                true
            }
            findPreference("setting_custom_background").setOnPreferenceClickListener {
                startActivity(Intent(this, CustomBGCreatorActivity::class.java))
                true
            }

            // When Utils.isUser is true, the adult switch is removed from its category, so no
            // change listener is attached to it.
            if (Utils.isUser()) {
                (findPreference("setting_cat_func") as PreferenceCategory).removePreference(findPreference("setting_adult"))
            } else {
                // The switch is only turned on after the age confirmation, so the change itself is rejected
                findPreference("setting_adult").setOnPreferenceChangeListener { preference, newValue ->
                    if (newValue as Boolean) {

                        // Only turning the switch on goes through this dialog; the negative button
                        // sets the switch back to false explicitly.
                        AlertDialog.Builder(this, AppController.dialogStyle)
                            .run {
                                setTitle("警告")
                                setMessage("此台只適合18歲或以上人士進入或觀看 (或合乎你當地的成年合法年齡)。此台內容可能令人反感；不可將此台的內容派發、傳閱、出售、出租、交給或借予年齡未滿18歲的人士或將本網站內容向該人士出示、播放或放映。")
                                setPositiveButton("已年滿18歲") { _, _ ->
                                    (findPreference("setting_adult") as SwitchPreference).setChecked(true)
                                    // category_sorted is set on acceptance and on switching off,
                                    // but not on cancel, where the switch ends at false.
                                    PreferenceHelper.getEditor().putBoolean("category_sorted", true).apply()
                                }
                                setNegativeButton("取消") { _, _ ->
                                    (findPreference("setting_adult") as SwitchPreference).setChecked(false)
                                }
                                show()
                            }
                    } else {
                        (findPreference("setting_adult") as SwitchPreference).setChecked(false)
                        PreferenceHelper.getEditor().putBoolean("category_sorted", true).apply()
                    }
                    false
                }
            }

            // The backup runs only from the dialog's positive button; the negative button just
            // cancels the dialog. Returning true marks the click as handled.
            findPreference("run_backup").setOnPreferenceClickListener {
                AlertDialog.Builder(this, AppController.dialogStyle).run {
                    setTitle("確認備份資料?")
                    setMessage("這將會取代現存於儲存空間內的備份檔案。")
                    setPositiveButton("進行備份") { _, _ ->
                        backupDatabase()
                    }
                    setNegativeButton("取消", CancelClickListener)
                    show()
                }
                true
            }

            // Same confirmation pattern as backup: restoreDatabase runs only after the positive
            // button is pressed.
            findPreference("run_restore").setOnPreferenceClickListener {
                AlertDialog.Builder(this, AppController.dialogStyle).run {
                    setTitle("確認還原資料?")
                    setMessage("還原資料將會使用備份資料庫取代現存資料庫。")
                        setPositiveButton("還原資料") { _, _ ->
                        restoreDatabase()
                    }
                    setNegativeButton("取消", CancelClickListener2)
                    show()
                }
                true
            }

            findPreference("tnc").setOnPreferenceClickListener {
                openUrl(this, "https://forum.example/tnc")
                true
            }

            // Nothing opens unless Utils.checkLogin returns true. setting_new_menu, which defaults
            // to true when unset, then picks between the two sort screens.
            findPreference("changeorder").setOnPreferenceClickListener {
                if (Utils.checkLogin(this)) {
                    if (PreferenceHelper.getBoolean("setting_new_menu", true)) {
                        startActivity(Intent(this, SettingNewSortActivity::class.java))
                    } else {
                        startActivity(Intent(this, SettingSortActivity::class.java))
                    }
                }
                true
            }

            findPreference("customcate").setOnPreferenceClickListener {
                startActivity(Intent(this, CustomCateActivity::class.java))
                true
            }

            // Parses the stored property JSON to fill the default-channel list. A parse failure or
            // a null result ends in the catch below, leaving the list unfilled.
            val property = Gson().fromJson(
                PreferenceHelper.getPropertyJson(),
                PropertyJson::class.java
            )
            var titles = arrayOfNulls<CharSequence>(property.response.category_list.size)
            var values = arrayOfNulls<CharSequence>(property.response.category_list.size)
            val size = property.response.category_list.size
            (0 until size).forEach {
                titles[it] = property.response.category_list[it].name
                values[it] = property.response.category_list[it].cat_id.toString()
            }
            val listPref = findPreference("setting_defaultchannel") as ListPreference
            // The default is the first category's id. With an empty category_list, this index
            // throws, and the catch skips setting the entries.
            listPref.setDefaultValue(property.response.category_list[0].cat_id)
            listPref.setEntries(titles)
            listPref.setEntryValues(values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Registered here and again in onResume, and unregistered in onPause and onDestroy.
        // Changes made while the screen is paused are therefore not seen by this activity.
        PreferenceHelper.getPreferences().registerOnSharedPreferenceChangeListener(this)
        val toolbarTextColor = Utils.getToolbarElementColor()
        this.getToolbar()?.setTitleTextColor(toolbarTextColor)
        this.getToolbar()?.navigationIcon?.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN)
        Utils.setThemedElements(this, this.getToolbar())
        updateStorageSummaries()
    }

    override fun onDestroy() {
        PreferenceHelper.getPreferences().unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onPause() {
        PreferenceHelper.getPreferences().unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        PreferenceHelper.getPreferences().registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Several keys match more than one branch below, and each branch runs independently of the
     * others.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (key == "setting_display_theme" ||
            key == "setting_fullscreen" ||
            key == "setting_normalicon" ||
            key == "setting_lockorientation" ||
            key == "setting_listfonts" ||
            key == "setting_list_style") {
            // RESULT_OK for these keys tells the activity that launched this one that a display
            // setting changed; other keys leave the result untouched.
            setResult(Activity.RESULT_OK)
        }
        if (key == "setting_display_theme") {
            // updateTheme runs before applyTheme, which reads AppController.getThemeName to pick
            // the style and then recreates this activity.
            AppController.updateTheme()
            applyTheme(true)
        }
        if (key == "setting_new_menu" || key == "setting_adult") {
            // A change to either key sets category_sorted to true, the same flag the adult dialog
            // sets.
            PreferenceHelper.getEditor().putBoolean("category_sorted",true).apply()
        }

        if (key == "setting_lockorientation") {
            try {
                // Reads the stored value through PreferenceHelper. A false value returns the
                // orientation to SCREEN_ORIENTATION_UNSPECIFIED, so the system chooses again.
                requestedOrientation =
                    if (PreferenceHelper.getBoolean("setting_lockorientation", false)) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (key == "setting_fullscreen") {
            if (PreferenceHelper.getBoolean("setting_fullscreen", false)) {
                this@SettingActivity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
                this@SettingActivity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                this@SettingActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            } else {
                // Turning fullscreen off clears only FLAG_FULLSCREEN; FLAG_FORCE_NOT_FULLSCREEN,
                // cleared when fullscreen was turned on, is not set again.
                this@SettingActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }



        }
    }

    /**
     * The mask is added after super.setContentView, so it is the last child of the content frame
     * and is drawn over the inflated layout. As a plain non-clickable View, it does not consume
     * touches, which pass to the views beneath.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // The "bed" theme dims the whole content with a translucent overlay
        if (AppController.getThemeName() == "bed") {
            val contentViewGroup = findViewById(android.R.id.content) as ViewGroup
            val mask = View(this)
            mask.setBackgroundColor(0xaa000000.toInt())
            mask.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            contentViewGroup.addView(mask)
        }
    }


}
