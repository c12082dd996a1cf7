/*
 * Shows one list of users, chosen by the mode argument, where each row has an action button and a
 * card that can be tapped. onActivityCreated reads the mode, builds the adapter over the shared
 * users list and starts loadUsers. loadUsers fetches on an IO coroutine and refills the list on
 * the UI thread. unblock and unfollow both change that same list. A failed request keeps the
 * server's error message as a toast and leaves the list as it was, except for unfollow, which
 * removes the row first.
 */
package com.galteren.app.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.databinding.MemberListBinding
import com.galteren.app.adapter.BlockedMemberListAdapter
import com.galteren.app.api.MeApi
import com.galteren.app.api.UserApi
import com.galteren.app.launchIo
import com.galteren.app.obj.User
import com.galteren.app.runOnUiThread2
import com.galteren.app.showToastSafely
import com.galteren.app.views.ToolbarFragment

/**
 * The member's blocked users (unblock from the list) or followed users (unfollow from the list),
 * from me/blocked-user and me/following-user. Tapping a row opens that user's profile.
 */
class UserListFragment : ToolbarFragment() {
    private lateinit var binding: MemberListBinding
    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private val users = ArrayList<User>()
    private lateinit var adapter: BlockedMemberListAdapter
    /**
     * Holds the default until onActivityCreated reads the argument, so loadUsers must not run
     * before that.
     */
    private var mode = MODE_BLOCKED

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = MemberListBinding.inflate(inflater)
        return wrapContentView(binding.root)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A missing argument falls back to the blocked list.
        mode = requireArguments().getInt(ARG_MODE, MODE_BLOCKED)
        setupToolbar(binding.toolbar)
        setToolbarTitle(if (mode == MODE_BLOCKED) "封鎖名單" else "追蹤名單")

        adapter = BlockedMemberListAdapter(requireContext(), users, mode)
        adapter.setOnMemberActionListener(object : BlockedMemberListAdapter.OnMemberActionListener {
            override fun onActionClick(view: View, i: Int) {
                // Blocked rows pass the User, because unblock may finish after a reload and then
                // finds the row again by indexOf. Following rows pass the index, which unfollow
                // uses at once on the main thread.
                if (mode == MODE_BLOCKED) unblock(users[i]) else unfollow(i)
            }

            override fun onCardClick(view: View, i: Int) {
                masterActivity?.transitionFragment(this@UserListFragment, ProfileFragment.newInstance(users[i].user_id))
            }
        })
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        binding.recyclerView.adapter = adapter
        // Placeholder rows stay until loadUsers hides them, on both the success path and the error
        // path.
        binding.recyclerView.showShimmerAdapter()
        loadUsers()
    }

    private fun loadUsers() {
        launchIo {
            // Read once on the IO side; if the fragment is detached by then, it is null and the UI
            // step below is skipped.
            val ctx = context
            val list: ArrayList<User>?
            val error: String?
            if (mode == MODE_BLOCKED) {
                val json = MeApi(ctx).getBlockedUsers()
                // Only success == 1 yields a list; success 0 leaves list null and routes to the
                // toast showing error_message.
                list = if (json.success == 1) json.response.blocked_user_list else null
                error = json.error_message
            } else {
                val json = MeApi(ctx).getFollowingUsers()
                list = if (json.success == 1) json.response.following_user_list else null
                error = json.error_message
            }
            ctx?.runOnUiThread2 {
                binding.recyclerView.hideShimmerAdapter()
                if (list != null) {
                    users.clear()
                    users.addAll(list)
                    adapter.notifyDataSetChanged()
                } else {
                    it.showToastSafely(error)
                }
            }
        }
    }

    /**
     * A fully blocked user (is_disappear) is lowered to a plain block with remove-disappear and
     * stays listed (the list is loaded again); others are unblocked and leave the list.
     */
    private fun unblock(user: User) {
        launchIo {
            val ctx = context
            val json = if (user.is_disappear) UserApi(ctx).removeDisappear(user.user_id) else UserApi(ctx).unblockUser(user.user_id)
            // After remove-disappear the user is still blocked, so a fresh load is started instead
            // of removing the row.
            if (json.success == 1 && user.is_disappear) return@launchIo loadUsers()
            ctx?.runOnUiThread2 {
                if (json.success == 1) {
                    // Looked up again because the list may have been reloaded since the tap; if
                    // the user is no longer there, nothing changes.
                    val index = users.indexOf(user)
                    if (index != -1) {
                        users.removeAt(index)
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    it.showToastSafely(json.error_message)
                }
            }
        }
    }

    /** The adapter announces the removal right after this returns, so the row leaves the list here. */
    private fun unfollow(i: Int) {
        // Removed before the request is sent, so a failed unfollow leaves the row gone and only a
        // toast reports the failure.
        val user = users.removeAt(i)
        launchIo {
            val json = UserApi(context).unfollowUser(user.user_id)
            if (json.success != 1) context?.showToastSafely(json.error_message)
        }
    }

    companion object {
        private const val ARG_MODE = "args_mode"
        private const val MODE_BLOCKED = 0
        private const val MODE_FOLLOWING = 1

        /**
         * These let callers of newInstance pass a mode while the constants stay private.
         */
        fun getBlockedMode(): Int = MODE_BLOCKED

        fun getFollowingMode(): Int = MODE_FOLLOWING

        fun newInstance(mode: Int): UserListFragment {
            return UserListFragment().apply {
                arguments = Bundle().apply { putInt(ARG_MODE, mode) }
            }
        }
    }
}
