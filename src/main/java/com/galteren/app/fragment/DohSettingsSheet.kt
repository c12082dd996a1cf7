/*
 * Shows a bottom sheet with one switch that mirrors and edits the "setting_doh" preference, where
 * the switch is on whenever the stored value is anything other than "none". When the user turns
 * the switch on, a single-choice dialog lists providers from two parallel string arrays, and
 * picking one stores its value. When the user turns it off, "none" is written. Each time the
 * dialog is dismissed, the switch is re-synced from the stored value, so cancelling leaves it off.
 */
package com.galteren.app.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.utils.AppSettings

class DohSettingsSheet: BottomSheetDialogFragment() {

    companion object {
        fun create(): DohSettingsSheet {
            return DohSettingsSheet().apply {
                // An empty arguments Bundle is attached, and the sheet never reads anything from
                // it.
                arguments = Bundle()
            }
        }
    }

    private lateinit var rootView: ViewGroup
    private lateinit var mDnsOverHttpsSwitch: SwitchCompat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_conn_pref_shortcut_bsheet, container, false) as ViewGroup

        mDnsOverHttpsSwitch = rootView.findViewById(R.id.conn_pref_action_doh_switch)
        // "none" is also the fallback when the key is unset, so a missing setting shows the switch
        // as off.
        mDnsOverHttpsSwitch.isChecked = AppSettings.getString2("setting_doh", "none") != "none"
        mDnsOverHttpsSwitch.setOnCheckedChangeListener { button, isChecked -> onDohSwitchToggled(button, isChecked) }

        return rootView
    }

    private fun onDohSwitchToggled(button: CompoundButton, isChecked: Boolean) {
        // Setting isChecked in code, as onDohDialogDismissed does, also fires this listener.
        // Acting only on pressed changes stops that re-sync from reopening the dialog or
        // overwriting the setting.
        if (button.isPressed) {
            if (isChecked) {
                val items = requireContext().resources.getStringArray(R.array.setting_default_doh_provider)
                val itemsVal = requireContext().resources.getStringArray(R.array.setting_default_doh_provider_val)
                // The index is -1 when the stored value is not among the provider values (for
                // example "none"), so no item is preselected.
                val currentDohProvider = itemsVal.indexOf(AppSettings.getString2("setting_doh", "none"))
                AlertDialog.Builder(context, AppController.dialogStyle).apply {
                    setTitle("DNS over HTTPS")
                    // The two arrays must keep the same order, because the label at index i is
                    // saved as itemsVal[i].
                    setSingleChoiceItems(items, currentDohProvider) { di, i -> onDohProviderSelected(itemsVal, di, i) }
                    // Dismissal follows both a selection and a cancel; after a cancel the value is
                    // still "none", so the switch flips back off.
                    setOnDismissListener { di -> onDohDialogDismissed(di) }
                }.create().show()
            }
            else {
                AppSettings.edit2().putString("setting_doh", "none").apply()
            }
        }
    }

    private fun onDohProviderSelected(items: Array<String>, dialog: DialogInterface, i: Int) {
        AppSettings.edit2().putString("setting_doh", items[i]).apply()
        dialog.dismiss()
    }

    private fun onDohDialogDismissed(dialog: DialogInterface) {
        mDnsOverHttpsSwitch.isChecked = AppSettings.getString2("setting_doh", "none") != "none"
    }
}
