/*
 * Shows one user's profile. It reads a user id from the fragment arguments, puts a tabbed thread
 * list for that user in the main frame, and offers a follow toggle in the toolbar. The User object
 * arrives later through bindUser, which logs an analytics event and then refreshes the follow
 * icon. A follow click runs the follow or unfollow request on an IO coroutine. It flips
 * is_following only on success, then re-runs onViewResumedHook on the UI thread. onCreateView must
 * run before the other members touch the lateinit binding.
 */
package com.galteren.app.activity

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import app.databinding.ProfileBinding
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.api.UserApi
import com.galteren.app.fragment.ThreadListFragment
import com.galteren.app.fragment.TopicTabsFragment
import com.galteren.app.getColorCompat
import com.galteren.app.launchIo
import com.galteren.app.obj.User
import com.galteren.app.runOnUiThread2
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.ToolbarFragment

class ProfileFragment : ToolbarFragment() {

    /**
     * Set only from the arguments. It stays empty when no user id was passed, and the follow
     * requests still send whatever value it holds.
     */
    var userId = ""
        private set
    /**
     * Stays null until bindUser supplies a user. While it is null, the follow click and the icon
     * refresh both return early.
     */
    private var user: User? = null
    private lateinit var binding: ProfileBinding
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar(binding.toolbar)
        onViewCreatedHook()

        // Without this argument, neither the toolbar title nor the child thread list is set up.
        if (arguments != null && requireArguments().containsKey(
                ARG_USER_ID
            )
        ) {
            userId = requireArguments().getString(ARG_USER_ID, "")
            setToolbarTitle("起底 - #$userId")
            val profileThreadListFragment = TopicTabsFragment.newInstanceForUser(
                ThreadListFragment.MODE_OTHER, userId
            )
            // Drop whatever is already in the frame before adding the user's thread list
            val transaction = childFragmentManager.beginTransaction()
            // Removal and adding use two separate transactions. They are applied in the order they
            // are committed, so the old child is gone before the new one is added.
            val mFragment = childFragmentManager.findFragmentById(R.id.mainFrame)
            if (mFragment != null) transaction.remove(mFragment).commit()
            val transaction2 = childFragmentManager.beginTransaction()
            transaction2.add(
                R.id.mainFrame,
                profileThreadListFragment,"mainFrame"
            )
            transaction2.commit()
        }
    }

    /**
     * Inflating the menu here makes the follow item exist before onViewResumedHook looks it up.
     */
    override fun onViewCreatedHook() {
        super.onViewCreatedHook()
        binding.toolbar.inflateMenu(R.menu.menu_profile)
        binding.toolbar.setOnMenuItemClickListener { item ->
            onMenuItemClick(
                this@ProfileFragment,
                item
            )
        }
    }

    /**
     * Hides the follow item when the logged-in user views their own profile. It tints the icon
     * yellow while following and uses the themed colour otherwise.
     */
    override fun onViewResumedHook() {
        super.onViewResumedHook()
        if (user == null) return
        if (binding.toolbar == null) return
        if (binding.toolbar.menu == null) return
        val icon = binding.toolbar.menu.findItem(R.id.btn_follow).icon
        if(binding.toolbar.menu.findItem(R.id.btn_follow) != null) {
            if (user != null && AppSettings.hasUserToken()) {
                if (Utils.userId() == user!!.user_id) {
                    binding.toolbar.menu.findItem(R.id.btn_follow).isVisible = false
                }
            }
        }
        if (user!!.is_following) {
            if (icon != null) {
                // Mutating first keeps the colour filter on this icon only, so other holders of
                // the same drawable are not tinted.
                icon.mutate()
            }
            if (icon != null) {
                icon.setColorFilter(
                    resources.getColorCompat(
                        R.color.theme_yellow
                    ), PorterDuff.Mode.MULTIPLY
                )
            }
        } else if(context!=null){
            Utils.setThemedElements(
                requireContext(),
                binding.toolbar.menu.findItem(R.id.btn_follow)
            )

        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ProfileBinding.inflate(inflater)
        return wrapContent(binding.root)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Assumes user is non-null. bindUser calls it only after assigning user.
     */
    fun logProfileView() {
        val firebaseAnalytics = AppController.firebaseAnalytics
        if (firebaseAnalytics != null) {
            val params = Bundle()
            params.putString("username", user!!.nickname)
            params.putString("user_id", user!!.user_id.toString())
            params.putBoolean(
                "is_self_search",
                if (AppSettings.hasUserToken()) Utils.userId() == user!!.user_id else false
            )
            firebaseAnalytics.logEvent("Profile", params)
        }
    }

    /**
     * Only the first bound user is kept. Later calls are ignored, so the event is logged once and
     * the icon is refreshed once.
     */
    fun bindUser(mUser: User) {
        if (user == null) {
            user = mUser
            (logProfileView())
            (onViewResumedHook())
        }
    }

    companion object {
        private val ARG_USER_ID = "args_user_id"
        fun newInstance(mUserID: String): ProfileFragment {
            val fragment = ProfileFragment()
            val bundle = Bundle()
            bundle.putString(ARG_USER_ID, mUserID)
            fragment.arguments = bundle
            return fragment
        }

        fun getArgUserId(): String {
            return ARG_USER_ID
        }


        /**
         * Lives in the companion, so the listener passes the fragment in explicitly. Returns true
         * when the follow item was handled and false for any other item.
         */
        private fun onMenuItemClick(
            fragment: ProfileFragment,
            item: MenuItem?
        ): Boolean {
            if (item != null) {
                when (item.itemId) {
                    R.id.btn_follow -> {
                        if (fragment.user == null) return true
                        if (!fragment.user!!.is_following) {

                            launchIo {
                                // The local flag changes only when success equals 1. The icon
                                // refresh below runs either way.
                                if (UserApi(fragment.context).followUser(fragment.userId).success == 1) {
                                    fragment.user!!.is_following = true
                                }
                                // If the fragment has no context by then, the refresh is skipped.
                                fragment.context?.runOnUiThread2() { fragment.onViewResumedHook() }
                            }

                        } else {
                            launchIo {
                                if (UserApi(fragment.context).unfollowUser(fragment.userId).success == 1) {
                                    fragment.user!!.is_following = false
                                }
                                fragment.context?.runOnUiThread2() { fragment.onViewResumedHook() }
                            }

                        }
                        return true
                    }
                    else -> {}
                }
            }
            return false
        }
    }
}
