/*
 * Hosts a settings list screen. onCreateView inflates the layout, keeps the list and toolbar, and
 * calls the subclass hook before returning; the hook is expected to call setupPreferences with a
 * title and items. setupPreferences binds the items to a PreferenceRecyclerAdapter in a vertical
 * list. If the arguments carry scrollToPreferenceId, it starts a chain of delayed posts on the
 * calling thread's looper: wait, smooth-scroll to that item's index, wait again, press the row,
 * then end the touch.
 */
package com.galteren.app.fragment.preference

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.R
import com.galteren.app.adapter.PreferenceRecyclerAdapter
import com.galteren.app.views.ToolbarFragment
import settings.SettingsItem

open class PreferenceListFragment : ToolbarFragment() {
    private var rootLayout: RelativeLayout? = null
    protected var adapter: PreferenceRecyclerAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var preferenceList = ArrayList<SettingsItem>()
    private var toolbar3: Toolbar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast fails unless the layout root is a RelativeLayout; the root, list and toolbar
        // are kept for setupPreferences and the scroll helpers.
        rootLayout = inflater.inflate(R.layout.fragment_setting, container, false) as RelativeLayout
        recyclerView = rootLayout?.findViewById(R.id.recyclerView)
        toolbar3 = rootLayout?.findViewById(R.id.toolbar)
        // The hook runs before onCreateView returns, so recyclerView and toolbar3 are already set
        // when a subclass calls setupPreferences from it.
        onPreferenceViewReady()
        return wrapContentView(rootLayout)
    }

    companion object {
        // Ends the simulated touch: ACTION_UP completes the click, ACTION_CANCEL only releases the highlight
        private fun simulateTouchDelayed(time: Long, cancelClick: Boolean, itemView: View) {
            // The release uses the press time plus 500 ms as both down and event time, at the
            // row's centre, although it is posted only 200 ms after the press.
            itemView.dispatchTouchEvent(MotionEvent.obtain(time + 500, time + 500, if (cancelClick) MotionEvent.ACTION_UP else MotionEvent.ACTION_CANCEL, itemView.width / 2f, itemView.height / 2f, 0))
        }

        private fun scrollAndHighlightDelayed(owner: PreferenceListFragment, scrollToPreferenceId: Int) {
            owner.adapter?.let {
                // Whatever indexOfId returns for the id is passed straight to both the scroll and
                // the highlight.
                val position = it.indexOfId(scrollToPreferenceId)
                owner.recyclerView?.smoothScrollToPosition(position)
                // The !! throws on a thread without a looper, so this chain must start on a looper
                // thread.
                Looper.myLooper()!!.let {
                    // The 250 ms pause lets the smooth scroll lay out the target row; if the row
                    // is still unbound, findViewHolderForAdapterPosition finds nothing and no
                    // press happens.
                    Handler(it).postDelayed({
                        highlightItemDelayed(owner, position)
                    }, 250)
                }
            }
        }

        private fun highlightItemDelayed(owner: PreferenceListFragment, position: Int) {
            // Passing false ends the touch with ACTION_CANCEL, so the row only flashes its pressed
            // state.
            owner.simulateItemClick(position, false)
        }
    }

    // Presses the item at the given position and releases it shortly afterwards
    protected fun simulateItemClick(position: Int, cancelClick: Boolean) {
        // Only a row that currently has a bound view holder can be pressed; otherwise nothing is
        // dispatched and nothing is posted.
        recyclerView?.findViewHolderForAdapterPosition(position)?.itemView?.let { itemView ->
            val uptimeMillis = SystemClock.uptimeMillis()
            itemView.dispatchTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_DOWN, itemView.width / 2f, itemView.height / 2f, 0))
            Looper.myLooper()!!.let {
                Handler(it).postDelayed({
                    simulateTouchDelayed(uptimeMillis, cancelClick, itemView)
                }, 200)
            }
        }
    }

    /**
     * Example: if this is called at t=0, the scroll starts at about 500 ms, the press at about 750
     * ms and the release about 200 ms after the press.
     */
    protected fun scrollToPreference(scrollToPreferenceId: Int) {
        Looper.myLooper()!!.let {
            Handler(it).postDelayed({
                scrollAndHighlightDelayed(this, scrollToPreferenceId)
            }, 500)
        }
    }

    open fun onPreferenceViewReady() {}

    /**
     * toolbar3 and context are force-unwrapped, so this must run after onCreateView has found the
     * views and while the fragment is attached; each call replaces the list and the adapter.
     */
    protected fun setupPreferences(title: String, preferenceList: ArrayList<SettingsItem>) {
        setupToolbar(toolbar3!!)
        setToolbarTitle(title)
        this.preferenceList = preferenceList
        adapter = PreferenceRecyclerAdapter(context!!, this.preferenceList)
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(context)
        // The scroll runs only when the key is present, since getInt would otherwise return 0.
        if (arguments != null && arguments!!.containsKey("scrollToPreferenceId")) {
            val scrollToPreferenceId = requireArguments().getInt("scrollToPreferenceId")
            scrollToPreference(scrollToPreferenceId)
        }
    }
}
