/*
 * Builds the account settings screen: onCreateView inflates the view binding, and onViewCreated
 * sets up the toolbar and attaches one shared click listener to every navigation row. That
 * listener maps each row id to one action: a fragment transition on masterActivity, a new
 * activity, a verification prompt or a logout confirmation. Profile fields come from
 * AppController.currentUser when it is set. Otherwise loadProfile fetches the profile off the UI
 * thread, stores it as the current user and saved nickname, and binds it back on the UI thread.
 * binding must be inflated before any listener or bind call runs.
 */
package com.galteren.app.activity

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import app.databinding.FragmentAccountBinding
import com.galteren.app.AppController
import com.galteren.app.Callback
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.api.UserApi
import com.galteren.app.createIntent
import com.galteren.app.fragment.KeywordFilterFragment
import com.galteren.app.fragment.WebViewFragment
import com.galteren.app.fragment.preference.NotificationPreferenceFragment
import com.galteren.app.launchIo
import com.galteren.app.obj.Me
import com.galteren.app.runOnUiThread2
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.AppUrls
import com.galteren.app.utils.UserState
import com.galteren.app.views.ToolbarFragment

class AccountSettingsFragment : ToolbarFragment() {
    private lateinit var binding: FragmentAccountBinding
    /**
     * One listener instance is shared by all twelve rows, and onNavigationClick tells them apart
     * by view id.
     */
    private val clickListener = View.OnClickListener { view -> onNavigationClick(view) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentAccountBindingInflate = FragmentAccountBinding.inflate(inflater)
        this.binding = fragmentAccountBindingInflate
        // The inflated root is passed through wrapContentView, and that result, not binding.root
        // itself, is returned as the fragment view.
        return wrapContentView(binding.root)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        val toolbar: View = rootView.findViewById(R.id.toolbar)
        // The cast assumes the R.id.toolbar view in the wrapped root is a Toolbar; any other type
        // would throw ClassCastException.
        setupToolbar(toolbar as Toolbar)
        bindClickListeners()
    }

    private fun bindClickListeners() {
        binding.navNotifySetting.setOnClickListener(clickListener)
        binding.navFilter.setOnClickListener(clickListener)
        binding.navListBlocked.setOnClickListener(clickListener)
        binding.navListFollow.setOnClickListener(clickListener)
        binding.navEditPassword.setOnClickListener(clickListener)
        binding.navEditProfile.setOnClickListener(clickListener)
        binding.navProfile.setOnClickListener(clickListener)
        binding.navLogout.setOnClickListener(clickListener)
        binding.navPlus.setOnClickListener(clickListener)
        binding.navActiveSessions.setOnClickListener(clickListener)
        binding.navSecurity.setOnClickListener(clickListener)
        binding.navVerify.setOnClickListener(clickListener)
        // Without a cached user the profile is fetched first
        if (AppController.currentUser == null) {
            loadProfile()
        } else {
            // A cached user is bound at once, with no network call.
            bindProfileViews()
        }
    }

    /**
     * Branches that use masterActivity do nothing when it is null. The two activity-launch
     * branches likewise skip when the fragment has no activity. Ids not listed fall into the empty
     * else.
     */
    private fun onNavigationClick(view: View) {
        when (view.id) {
            R.id.nav_active_sessions -> {
                val activity = activity
                if (activity != null) {
                    activity.startActivity(createIntent(activity, ActiveSessionActivity::class.java))
                }
            }
            R.id.nav_edit_password -> {
                // The password and profile edit rows open a WebViewFragment on paths appended to
                // Utils.API_DOMAIN.
                masterActivity?.transitionFragment(this, WebViewFragment.newInstance("更改密碼", Utils.API_DOMAIN + "me/password/edit"))
            }
            R.id.nav_edit_profile -> {
                masterActivity?.transitionFragment(this, WebViewFragment.newInstance("更改帳號資料", Utils.API_DOMAIN + "me/profile/edit"))
            }
            R.id.nav_filter -> {
                masterActivity?.transitionFragment(this, KeywordFilterFragment())
            }
            R.id.nav_list_blocked -> {
                masterActivity?.transitionFragment(this, UserListFragment.newInstance(UserListFragment.getBlockedMode()))
            }
            R.id.nav_list_follow -> {
                masterActivity?.transitionFragment(this, UserListFragment.newInstance(UserListFragment.getFollowingMode()))
            }
            R.id.nav_logout -> {
                if (masterActivity != null) {
                    val masterActivity2 = masterActivity!!
                    // Only the positive button calls confirmLogout. The negative button has a null
                    // listener, so it just dismisses the dialog.
                    AlertDialog.Builder(masterActivity2, AppController.getDialogTheme())
                        .setTitle("登出")
                        .setMessage("確定登出?")
                        .setPositiveButton("登出") { dialogInterface, i -> confirmLogout(dialogInterface, i) }
                        .setNegativeButton("取消", null)
                        .create()
                        .show()
                }
            }
            R.id.nav_notify_setting -> {
                // Unlike the other rows, notification settings use transitionFromTop and do not
                // pass this fragment.
                masterActivity?.transitionFromTop(NotificationPreferenceFragment.newInstance("通知設定"))
            }
            R.id.nav_plus -> {
                masterActivity?.transitionFragment(this, WebViewFragment.newInstance("GALTEREN+ ", AppUrls.shopPlusUrl))
            }
            R.id.nav_profile -> {
                // With no user id, an empty string is passed to ProfileFragment.
                masterActivity?.transitionFragment(this, ProfileFragment.newInstance(Utils.userId() ?: ""))
            }
            R.id.nav_security -> {
                val activity2 = activity
                if (activity2 != null) {
                    activity2.startActivity(createIntent(activity2, AccountSecurityActivity::class.java))
                }
            }
            R.id.nav_verify -> {
                masterActivity?.promptVerification(true)
            }
            else -> {
            }
        }
    }

    /**
     * Requires masterActivity to be non-null when the button is pressed, since it is
     * force-unwrapped for Utils.logout.
     */
    private fun confirmLogout(dialogInterface: DialogInterface, i: Int) {
        val progressDialog = ProgressDialog(context, R.style.DialogLight)
        progressDialog.setMessage("登出中")
        progressDialog.show()
        // Made non-cancelable so the dialog stays up until the logout callback dismisses it.
        progressDialog.setCancelable(false)
        Utils.logout(masterActivity!!, object : Callback {
            override fun run() {
                // Recreate the activity on the UI thread once logged out
                context?.runOnUiThread2 {
                    progressDialog.dismiss()
                    masterActivity?.recreate()
                }
            }
        })
    }

    /**
     * Does nothing without a stored user token. The profile request runs inside launchIo, and its
     * result is applied on the UI thread only when success equals 1. Any other value leaves the
     * views unchanged.
     */
    fun loadProfile() {
        if (AppSettings.hasUserToken()) {
            launchIo {
                // This check guards requireContext, which throws if the fragment is detached.
                if (context != null) {
                    val result = UserApi(requireContext()).getProfile(Utils.userId() ?: "")
                    context?.runOnUiThread2 {
                        if (result.success == 1) {
                            AppController.setCurrentUser(result.response.me)
                            // The nickname is persisted under the "nickname" key as well as
                            // keeping the user in memory.
                            AppSettings.edit2().putString("nickname", result.response.user.nickname).apply()
                            bindProfileViews(result.response.me)
                        }
                    }
                }
            }
        }
    }

    private fun bindProfileViews() {
        bindProfileViews(AppController.currentUser)
    }

    /**
     * The nickname is set before the null check, so it is filled even with no user. Every later
     * field needs me.
     */
    private fun bindProfileViews(me: Me?) {
        // A fixed placeholder name is shown while the user name is hidden
        if (AppSettings.getBoolean2("setting_hideusername", false)) {
            binding.nickname.text = "張大文"
        } else {
            binding.nickname.text = Utils.nickname()
        }
        if (me == null) {
            return
        }
        // The renewal title and expiry date are only revealed (0 is View.VISIBLE) for plus users.
        // Nothing here hides them again for others.
        if (AppSettings.isPlusUser()) {
            binding.plusLayout.visibility = 0
            binding.plusTitle.text = "續購 GALTEREN+"
            binding.plusExpiry.text = "到期日: " + Utils.getSimpleDateString("yyyy年MM月dd日 HH:mm", me.plus_expiry_time)
            binding.plusExpiry.visibility = 0
        }
        // create_time is multiplied by 1000 before formatting, so a value of 1000 is passed as
        // 1000000.
        binding.createTime.text = Utils.translateUNIX(me.create_time * 1000)
        binding.loginDays.text = me.meta_data.login_count.toString() + "日"
        // The login-days row is hidden (8 is View.GONE) when the count is 0 or the user is
        // unverified. For example, a verified user with a count of 3 sees 3日.
        if (me.meta_data.login_count == 0 || UserState.fromLevel(me.level) == UserState.STATE_UNVERIFIED) {
            binding.loginDaysLayout.visibility = 8
        } else {
            binding.loginDays.visibility = 0
        }
        // Unverified users get the verify row instead of profile editing and the plus shop;
        // verified users get the reverse.
        if (UserState.fromLevel(me.level) == UserState.STATE_UNVERIFIED) {
            binding.navEditProfile.visibility = 8
            binding.navVerify.visibility = 0
            binding.navPlus.visibility = 8
        } else {
            binding.navEditProfile.visibility = 0
            binding.navVerify.visibility = 8
            binding.navPlus.visibility = 0
        }
    }

    companion object {
        /**
         * Factory that returns a new fragment with no arguments.
         */
        fun create2(): AccountSettingsFragment {
            return AccountSettingsFragment()
        }
    }
}
