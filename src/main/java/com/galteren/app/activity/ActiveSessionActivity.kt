/*
 * Shows the account's sessions as a paged list, with the current device in a fixed header, and
 * lets the user log out one session or all other sessions. loadPage fetches one page through MeApi
 * on a background coroutine and posts each row to the UI thread. The scroll listener asks for the
 * next page. Both logout actions call MeApi and then reload from page 1. The fields loading,
 * reloadPending, reachedEnd and currentPage are shared by these paths, and only one fetch runs at
 * a time.
 */
package com.galteren.app.activity

import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ActiveSessionBinding
import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.SessionAdapter
import com.galteren.app.api.MeApi
import com.galteren.app.launchIo
import com.galteren.app.obj.json.SessionItem
import com.galteren.app.obj.json.SessionJson
import com.galteren.app.showToastSafely
import com.galteren.app.views.LockableActivity

class ActiveSessionActivity : LockableActivity(true) {
    private lateinit var binding: ActiveSessionBinding
    private var recyclerView: ShimmerRecyclerView? = null
    private var adapter: SessionAdapter? = null
    /**
     * The adapter is built with this list, which is changed in place by clear and add and never
     * reassigned; each append is reported with notifyItemInserted.
     */
    private var sessions: ArrayList<SessionAdapter.SessionListItem> = arrayListOf()

    /**
     * True from the start of a fetch until its final UI post runs; while set, loadPage calls are
     * ignored, except that a page-1 call is remembered.
     */
    private var loading: Boolean = false
    /**
     * Set when a page-1 reload is asked for during a fetch; the fetch's final UI post clears it
     * and starts that reload.
     */
    private var reloadPending: Boolean = false
    /**
     * When true, the scroll listener stops asking for more pages; only a page-1 load resets it.
     */
    private var reachedEnd: Boolean = false
    /**
     * The last page asked for; the scroll listener increments it before each fetch, and a failed
     * later page rolls it back.
     */
    private var currentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActiveSessionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = "\u5df2\u767b\u5165\u88dd\u7f6e"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val toolbarElementColor: Int = Utils.getToolbarElementColor()
        binding.toolbar.setTitleTextColor(toolbarElementColor)
        val backArrow: Drawable? = binding.toolbar.navigationIcon
        // navigationIcon is null when the toolbar has no navigation icon, and then there is
        // nothing to tint.
        if (backArrow != null) {
            backArrow.setColorFilter(toolbarElementColor, PorterDuff.Mode.SRC_IN)
        }
        Utils.setThemedElements(this, binding.toolbar)
        Utils.themeSystemBar(this, this)

        adapter = SessionAdapter(sessions, object : SessionAdapter.SessionClickListener {
            // Called for a row in the list of other devices; sId identifies the session the
            // confirmed logout ends.
            override fun onSessionClick(who: String, lastseen: String, sId: String, position: Int) {
                val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(
                    this@ActiveSessionActivity,
                    AppController.getDialogTheme()
                )
                dialogBuilder.setTitle("\u767b\u51fa\u300c" + who + "\u300d")
                dialogBuilder.setMessage("\u6700\u5f8c\u6d3b\u8e8d\u6642\u9593\uff1a" + lastseen)
                dialogBuilder.setPositiveButton(
                    "\u767b\u51fa"
                ) { dialogInterface, i ->
                    val dialog = ProgressDialog(
                        this@ActiveSessionActivity,
                        AppController.getDialogTheme()
                    )
                    dialog.setMessage("\u8655\u7406\u4e2d...")
                    dialog.setCancelable(false)
                    dialog.show()
                    // The network call runs off the UI thread; the toast, dismissing the progress
                    // dialog and the reload are posted back with runOnUiThread.
                    launchIo {
                        val result = MeApi(applicationContext).logoutSession(sId)
                        runOnUiThread {
                            if (result.success == 1) {
                                this@ActiveSessionActivity.showToastSafely("\u5df2\u767b\u51fa"
                                )
                            } else {
                                this@ActiveSessionActivity.showToastSafely("\u672a\u80fd\u767b\u51fa\u8a72\u88dd\u7f6e(" + result.error_code + ")\uff1a" + result.error_message
                                )
                            }
                            dialog.dismiss()
                            // The list is reloaded whether the logout succeeded or failed. If a
                            // fetch is still running, this only sets reloadPending.
                            loadPage(1)
                        }
                    }
                }
                dialogBuilder.setNegativeButton(
                    "\u53d6\u6d88"
                ) { dialogInterface, i -> }
                // Only the two buttons close the dialog, so a logout starts only from the positive
                // button.
                dialogBuilder.setCancelable(false)
                val finalDialog: AlertDialog = dialogBuilder.create()
                finalDialog.show()
            }
        })
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView?.setLayoutManager(LinearLayoutManager(this))
        recyclerView?.setAdapter(adapter)
        val dividerItemDecoration = DividerItemDecoration(
            applicationContext,
            DividerItemDecoration.VERTICAL
        )
        // The same theme check (id 43) that sets the header background at the end of onCreate also
        // picks the divider drawable.
        val drawable =
            if (Utils.getUsingTheme() == 43) ContextCompat.getDrawable(
                applicationContext,
                R.drawable.line_divider
            ) else ContextCompat.getDrawable(applicationContext, R.drawable.line_divider_light)
        // The !! throws if the drawable cannot be loaded.
        dividerItemDecoration.setDrawable((drawable)!!)
        recyclerView?.addItemDecoration(dividerItemDecoration)

        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Runs on every scroll callback, including the ones RecyclerView sends after layout
            // changes. While a fetch is running, the loading check turns these calls into no-ops.
            // Example: currentPage 2, not loading, so it becomes 3 and page 3 is fetched; later
            // calls return until the fetch ends.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!reachedEnd) {
                    if ((loading)) return

                    //load more
                    currentPage += 1
                    loadPage(currentPage)
                }
            }
        })

        // The first load resets paging and shows placeholders until the response arrives.
        loadPage(1)

        binding.logoutAll.setOnClickListener(View.OnClickListener {
            // sessions never holds the current device, so an empty list means no other device rows
            // are loaded. This includes the moment during a page-1 reload after the list is
            // cleared.
            if (sessions.isNotEmpty()) {
                val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(
                    this@ActiveSessionActivity,
                    AppController.getDialogTheme()
                )
                dialogBuilder.setTitle("\u78ba\u5b9a\u767b\u51fa\u5176\u4ed6\u88dd\u7f6e")
                dialogBuilder.setMessage("\u5176\u4ed6\u6240\u6709\u88dd\u7f6e\u5c07\u9700\u8981\u91cd\u65b0\u767b\u5165\uff0c\u6b64\u88dd\u7f6e\u4e0d\u53d7\u5f71\u97ff\u3002")
                dialogBuilder.setPositiveButton(
                    "\u767b\u51fa"
                ) { dialogInterface, i ->
                    val dialog = ProgressDialog(
                        this@ActiveSessionActivity,
                        AppController.getDialogTheme()
                    )
                    dialog.setMessage("\u8655\u7406\u4e2d...")
                    dialog.setCancelable(false)
                    dialog.show()
                    launchIo {
                        val result = MeApi(applicationContext).logoutAllOtherSessions()

                        runOnUiThread {
                            if (result.success == 1) {
                                this@ActiveSessionActivity.showToastSafely("\u5df2\u767b\u51fa"
                                )
                            } else {
                                this@ActiveSessionActivity.showToastSafely("\u672a\u80fd\u767b\u51fa\u88dd\u7f6e(" + result.error_code + ")\uff1a" + result.error_message
                                )
                            }
                            dialog.dismiss()
                            loadPage(1)
                        }
                    }
                }
                dialogBuilder.setNegativeButton(
                    "\u53d6\u6d88"
                ) { dialogInterface, i -> }
                dialogBuilder.setCancelable(false)
                val finalDialog: AlertDialog = dialogBuilder.create()
                finalDialog.show()
            } else {
                this@ActiveSessionActivity.showToastSafely("\u6c92\u6709\u5176\u4ed6\u5df2\u767b\u5165\u7684\u88dd\u7f6e")
            }
        })
        // The current-device header gets a translucent background picked by the same theme check
        // used for the divider.
        binding.currentDeviceThumbnail.setBackgroundColor(
            Color.parseColor(if (Utils.getUsingTheme() == 43) "#13FFFFFF" else "#0A000000")
        )
    }

    private fun loadPage(page: Int) {
        // Only one fetch runs at a time. The flag is cleared after the response is handled,
        // whether it succeeded or failed; a reload asked for meanwhile starts then, after that
        // response's rows, which it clears.
        if ((loading)) {
            // A later page asked for while loading is dropped; the scroll listener asks again on a
            // later scroll.
            if (page == 1) reloadPending = true
            return
        }

        loading = true
        // Page 1 is a full reload: the list is emptied, the paging starts over and shimmer
        // placeholders are shown until the first response arrives.
        if (page == 1) {
            currentPage = 1
            reachedEnd = false
            binding.currentDeviceShimmer.startShimmerAnimation()

            // ShimmerRecyclerView shows its placeholder rows until hideShimmerAdapter is called
            // for the response.
            recyclerView?.showShimmerAdapter()
            sessions.clear()

            binding.noMoreDevicesContainer.visibility = View.GONE
        }

        launchIo {
            // This runs on the background coroutine, so any wait for the server never blocks the
            // UI thread.
            val json: SessionJson = MeApi(this@ActiveSessionActivity).getSessionList(page)
            if ((json.success == 1)) {
                runOnUiThread {
                    recyclerView?.hideShimmerAdapter()

                    // The check counts entries only: a first page with a single entry is taken to
                    // hold only the current device.
                    if (page == 1 && json.response.item_list.size == 1) {
                        //no other session
                        binding.noMoreDevicesContainer.visibility = View.VISIBLE
                    }
                }

                // The loop runs on the background thread, and each UI change is posted on its own.
                // Posts run in the order they were queued, so rows appear in response order, and
                // the final post that clears loading runs after them all.
                for (item in json.response.item_list) {
                    val sessionId: String = item.session_id
                    // The label is built here, off the UI thread, and the lambdas below capture
                    // it.
                    val deviceName: String = describeDevice(item)
                    val lastSeen: String = item.last_active_time_string
                    // The current device never enters sessions. It fills the fixed header instead,
                    // so sessions holds only other devices. The list the adapter shows changes on
                    // the UI thread only.
                    if (!item.is_current_device) {
                        runOnUiThread {
                            sessions.add(
                                SessionAdapter.SessionListItem(
                                    deviceName, lastSeen, sessionId, item.device, item.last_active_time_string
                                )
                            )
                            // The new row was just appended, so its position is the last index.
                            adapter?.notifyItemInserted(sessions.size - 1)
                        }
                    } else {
                        //current session
                        runOnUiThread {
                            // The header appears only when a response contains the current device.
                            // Otherwise its shimmer keeps running, unless a failed page 1 stops
                            // it.
                            binding.currentDeviceShimmer.stopShimmerAnimation()
                            binding.currentDeviceShimmer.visibility = View.GONE
                            binding.currentDeviceContainer.visibility = View.VISIBLE
                            binding.currentDeviceTitle.text = deviceName
                            binding.currentDeviceSubtitle.text = "\u6b64\u88dd\u7f6e"
                        }
                    }
                }
            } else {
                // Error code 100 is treated as the end of the list. Other failures after page 1
                // leave reachedEnd false, so scrolling retries the failed page.
                if (json.error_code == 100) {
                    // Set from the background thread before the UI post, which stops further
                    // paging.
                    reachedEnd = true
                }
                runOnUiThread {
                    if (page == 1) {
                        // The layout after the shimmer goes calls onScrolled; without this it
                        // would fetch page 1 again at once, over and over while it fails.
                        reachedEnd = true
                        recyclerView?.hideShimmerAdapter()
                        binding.currentDeviceShimmer.stopShimmerAnimation()
                        binding.currentDeviceShimmer.visibility = View.GONE
                        if (json.error_code != 100) {
                            this@ActiveSessionActivity.showToastSafely("\u672a\u80fd\u8f09\u5165\u88dd\u7f6e(" + json.error_code + ")\uff1a" + json.error_message)
                        }
                    } else if (json.error_code != 100) {
                        // Example: page 3 fails with error 5, so currentPage becomes 2 and the
                        // next scroll asks for page 3 again.
                        currentPage = page - 1
                    }
                }
            }
            // This runs after the success and failure paths alike, so loading is always cleared on
            // the UI thread.
            runOnUiThread {
                loading = false
                if (reloadPending) {
                    reloadPending = false
                    // Because loading was just cleared, this call runs the reload instead of
                    // deferring it again.
                    loadPage(1)
                }
            }
        }
    }

    /**
     * Builds a label in the form "browser, OS version, model" and leaves out each unknown part.
     * Example: browser "{CHROME}", os "{ANDROID}", os_version "14", device_model "{UNKNOWN}" gives
     * "Android 14". A browser "Foo" with os "{LINUX}" and everything else unknown gives "Foo,
     * Linux".
     */
    private fun describeDevice(item: SessionItem): String {
        val sb = StringBuilder()
        when (item.device.browser) {
            "{CHROME}", "{FIREFOX}", "{EDGE}", "{SAFARI}", "{IE}", "{OPERA}", "{GALTEREN}" -> {
                //well-known browsers are not listed
            }
            "{UNKNOWN}" -> {
                //no browser
            }
            else -> {
                // A browser value not matched above is shown as it is, followed by a comma before
                // the OS part.
                sb.append(item.device.browser + ", ")
            }
        }

        // An OS token not in this list gets the fixed fallback label, so the OS part is never
        // empty.
        sb.append(
            when (item.device.os) {
                "{ANDROID}" -> "Android"
                "{WINDOWS}" -> "Windows"
                "{IOS}" -> "iOS"
                "{MACOS}" -> "macOS"
                "{LINUX}" -> "Linux"
                else -> "\u4e0d\u660e"
            }
        )
        // The version is joined to the OS with a space only when it is not the unknown
        // placeholder.
        if (item.device.os_version != "{UNKNOWN}") {
            sb.append(" " + item.device.os_version)
        }
        // The model follows after a comma and is left out when unknown.
        if (item.device.device_model != "{UNKNOWN}") {
            sb.append(", " + item.device.device_model)
        }
        return sb.toString()
    }
}
