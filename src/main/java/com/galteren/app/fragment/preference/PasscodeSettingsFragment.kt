/*
 * Shows the passcode protection settings. Turning the lock or the emergency logout passcode on or
 * off hands off to PasscodeActivity instead of taking effect directly. The listener starts that
 * activity with a mode extra and a request code, and onActivityResult uses the code to decide what
 * to write to slimeEnabled before refreshing the list. Disabling the lock first asks for
 * confirmation in a dialog, and declining writes the lock back on. The other items have no branch
 * in the listener apart from the slider, whose value is only logged.
 */
package com.galteren.app.fragment.preference

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.activity.PasscodeActivity
import com.galteren.app.utils.AppSettings
import settings.HeaderItem
import settings.ListPreferenceItem
import settings.SettingsItem
import settings.SliderPreference
import settings.SwitchPreference2
import settings.TextItem

class PasscodeSettingsFragment : PreferenceListFragment() {

    private var title: String? = null
    private val listener = object : SettingsItem.ItemListener {
        override fun onValueChanged(id: Int, value: Any) {
            when (id) {
                513 -> { // Screen Slime Enabled
                    val isChecked = value as Boolean
                    // Turning the lock on does not set slimeEnabled here. The outcome of the
                    // creation screen decides it in onActivityResult.
                    if (isChecked) {
                        // Enable lock: Start Passcode creation activity
                        val intent = Intent(activity, PasscodeActivity::class.java)
                        intent.putExtra("mode", 10)
                        startActivityForResult(intent, REQ_REQUEST_PASSCODE_CREATE_FROM_SETTINGS)
                    } else {
                        // Disable lock: Confirm and verify passcode
                        val fragment = this@PasscodeSettingsFragment
                        // Turning the lock off asks first. The positive button leaves the decision
                        // to PasscodeActivity, whose result is handled in onActivityResult.
                        AlertDialog.Builder(context!!, AppController.dialogStyle)
                            .setTitle("停用密碼保護")
                            .setMessage("開啟 GALTEREN 不再需要輸入密碼。")
                            .setPositiveButton("確認停用") { _: DialogInterface, _: Int ->
                                val intent = Intent(fragment.activity, PasscodeActivity::class.java)
                                intent.putExtra("mode", 13)
                                startActivityForResult(intent, REQ_REQUEST_PASSCODE_DISABLE_FROM_SETTINGS)
                            }
                            .setNegativeButton("取消") { d: DialogInterface, _: Int ->
                                AppSettings.edit2().putBoolean("slimeEnabled", true).apply()
                                fragment.adapter?.notifyDataSetChanged()
                                d.cancel()
                            }
                            .show()
                    }
                }
                769 -> { // 緊急登出
                    val isChecked = value as Boolean
                    if (isChecked) {
                        val intent = Intent(activity, PasscodeActivity::class.java)
                        intent.putExtra("mode", 14)
                        startActivityForResult(intent, REQ_REQUEST_PASSCODE_EMIL)
                    } else {
                        // Turning this off clears the stored emergency passcode at once, with no
                        // passcode entry.
                        AppSettings.clearEmils()
                        adapter?.notifyDataSetChanged()
                    }
                }
                1282 -> {
                    val threshold = value as Int
                    Utils.log("value -> $threshold")
                }
            }
        }
        override fun onItemClick(id: Int, index: Int, v: View) {}
    }

    /**
     * Items are in display order. The biometric and emergency logout switches list slimeEnabled as
     * their dependency key, and the slider starts at 3 within the range 3 to 10.
     */
    private fun buildPasscodeItems(): ArrayList<SettingsItem> {
        return arrayListOf(
            HeaderItem(id = -1, name = "密碼保護"),
            SwitchPreference2(
                id = 513,
                name = "進入程式保護",
                key = "slimeEnabled",
                defaultValue = false,
                listener = listener,
                forceNotify = true
            ),
            TextItem(id = 516, name = "啟用保護後，進入 GALTEREN 必須輸入 PIN 密碼"),
            ListPreferenceItem(
                id = 517,
                title = "自動鎖定",
                preferenceKey = "slimeTimeout",
                entriesRes = R.array.setting_auto_lock,
                valuesRes = R.array.setting_auto_lock_val,
                defaultValue = "0",
                listener = listener
            ),
            TextItem(id = 518, name = "離開程式後需要輸入 PIN 密碼的間隔"),
            SwitchPreference2(
                id = 514,
                name = "生物認證",
                key = "bioSlimeEnabled",
                defaultValue = false,
                dependencyKeys = arrayOf("slimeEnabled")
            ),
            TextItem(id = 515, name = "需要裝置支援並啟用指紋解鎖"),
            HeaderItem(id = -1, name = "進階保護"),
            SwitchPreference2(
                id = 769,
                name = "緊急登出密碼",
                key = "delbanEemils",
                defaultValue = false,
                listener = listener,
                forceNotify = true,
                dependencyKeys = arrayOf("slimeEnabled")
            ),
            TextItem(
                id = 770,
                name = "當進入程式時輸入「緊急登出密碼」將會即時登出會員帳號，\n並自動將此密碼設為「保護密碼」"
            ),
            SwitchPreference2(
                id = 1024,
                name = "隱藏通知內容",
                key = "secureNotification",
                defaultValue = false
            ),
            TextItem(
                id = 1025,
                name = "啟用後，推送通知將不會顯示主題及內容"
            ),
            SwitchPreference2(
                id = 1280,
                name = "清除資料",
                key = "slimeRefresh",
                defaultValue = false,
                listener = listener
            ),
            TextItem(
                id = 1281,
                name = "輸入密碼錯誤達一定次數，將會清除此應用程式資料。"
            ),
            SliderPreference(
                id = 1282,
                name = "SLIDER",
                key = "slimeRefreshThreshold",
                value = 3,
                min = 3,
                max = 10
            )
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_REQUEST_PASSCODE_CREATE_FROM_SETTINGS -> {
                // PasscodeActivity reports a newly created passcode with this result code
                AppSettings.edit2().putBoolean("slimeEnabled", resultCode == PasscodeActivity.RESULT_PIN_SUCCESS).apply()
                adapter?.notifyDataSetChanged()
            }
            REQ_REQUEST_PASSCODE_DISABLE_FROM_SETTINGS -> {
                // RESULT_OK means the passcode was verified, so slimeEnabled becomes false. Any
                // other result, for example RESULT_CANCELED, keeps it true.
                AppSettings.edit2().putBoolean("slimeEnabled", resultCode != Activity.RESULT_OK).apply()
                adapter?.notifyDataSetChanged()
            }
            REQ_REQUEST_PASSCODE_EMIL -> {
                // This case only redraws the list; nothing is written here.
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onPreferenceViewReady() {
        // The null check comes first, so the !! calls below cannot throw.
        if (arguments != null && arguments!!.containsKey("title")) {
            title = arguments!!.getString("title")
        }
        setupPreferences(title ?: "偏好設定", buildPasscodeItems())
    }

    companion object {
        /**
         * Distinct request codes let onActivityResult tell the three PasscodeActivity launches
         * apart.
         */
        const val REQ_REQUEST_PASSCODE_CREATE_FROM_SETTINGS = 2000
        const val REQ_REQUEST_PASSCODE_DISABLE_FROM_SETTINGS = 2010
        const val REQ_REQUEST_PASSCODE_EMIL = 3000

        /**
         * Stores the title under the key onPreferenceViewReady reads; without it the screen uses
         * the default title.
         */
        fun newInstance(title: String) = PasscodeSettingsFragment().apply {
            arguments = Bundle().apply {
                putString("title", title)
            }
        }
    }
}
