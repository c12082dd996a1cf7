/*
 * Shows the user's topic-filter keywords fetched through MeApi. The user can add a keyword from a
 * toolbar dialog and remove one by tapping its card. onActivityCreated sets up the toolbar, the
 * list and an adapter over the shared keywords list, then shows a shimmer placeholder. It next
 * runs onViewCreatedHook for the menu and then starts loadKeywordFilters. The network calls run
 * inside launchIo, and their results return through runOnUiThread2, which changes keywords and
 * notifies the adapter. onCreateView must set rootView before onActivityCreated reads it.
 */
package com.galteren.app.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.KeywordFilterAdapter
import com.galteren.app.api.MeApi
import com.galteren.app.intDpToPx
import com.galteren.app.launchIo
import com.galteren.app.obj.FilterKeyword
import com.galteren.app.runOnUiThread2
import com.galteren.app.views.ToolbarFragment

class KeywordFilterFragment : ToolbarFragment() {

    private lateinit var rootView : LinearLayout
    /**
     * The adapter receives this list, and tap positions index into it directly, so it must stay in
     * step with what the adapter shows.
     */
    private val keywords = ArrayList<FilterKeyword>()
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: KeywordFilterAdapter
    private lateinit var recyclerView: ShimmerRecyclerView
    private lateinit var toolBar: Toolbar

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Views are looked up in rootView, the inflated layout, not in the wrapped view that
        // onCreateView returns.
        toolBar = rootView.findViewById(R.id.toolbar) as Toolbar
        setupToolbar(toolBar)
        toolBar.title = "主題過濾"
        val context = masterActivity
        // Initialize the layout manager
        layoutManager = LinearLayoutManager(context)
        recyclerView = rootView.findViewById(R.id.recyclerView)

        // Add a divider between items
        recyclerView.addItemDecoration(DividerItemDecoration(masterActivity, DividerItemDecoration.VERTICAL))
        // Disable blink animation in recyclerview
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        adapter = KeywordFilterAdapter(masterActivity!!, keywords)
        adapter.setOnCardClickListener(object : KeywordFilterAdapter.OnCardClickListener {
            override fun onCardClick(view: View, position: Int) {
                // The position is used directly as an index into keywords, the same list the
                // adapter renders.
                deleteKeywordFilter(keywords[position])
            }
        })

        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setAdapter(adapter)
        // The shimmer stays until loadKeywordFilters hides it when the first result arrives.
        recyclerView.showShimmerAdapter()

        // This must come after toolBar is assigned and set up, because the hook inflates its menu
        // into toolBar.
        onViewCreatedHook()

        loadKeywordFilters()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_keyword_filter, container, false) as LinearLayout
        // The wrapped view goes to the framework, and rootView is kept for later findViewById
        // calls.
        return wrapContentView(rootView)
    }

    override fun onViewCreatedHook() {
        toolBar.inflateMenu(R.menu.menu_topic_filter)
        if (toolBar.menu != null) {
            // The loop visits every menu item. A menu of size 0 gives the empty range 0..-1, so
            // the loop body never runs.
            for (i in 0..toolBar.menu.size() - 1) {
                val item = toolBar.menu.getItem(i)
                Utils.setThemedElements(context!!, item)
            }
        }

        onViewResumedHook()

        // Every item, known or not, returns true, so the listener consumes all menu clicks.
        toolBar.setOnMenuItemClickListener{ item: MenuItem? ->
            when (item?.itemId) {
                R.id.action_add -> {
                    val context = this.context!!
                    val builder = AlertDialog.Builder(context, AppController.getDialogTheme())
                        .setTitle("主題過濾")

                    val input = EditText(context).apply {
                        setSingleLine(true)
                        setPadding(context.intDpToPx(8), context.intDpToPx(8), context.intDpToPx(8), context.intDpToPx(8))
                    }

                    builder.setView(input)
                    builder.setNegativeButton("取消"){ _, _ ->
                        return@setNegativeButton
                    }
                    // The field is still empty here, so this places the cursor at 0.
                    input.setSelection(input.text.length)
                    builder.setPositiveButton("加入"){ _, _ ->
                        if (input.text.toString().isNotBlank()) {
                            val keyword = input.text.toString()
                            // A true result counts as added, and the list is reloaded after a
                            // one-second delay. A false result shows the duplicate-keyword toast.
                            if (Utils.addTopicListFilter(keyword)) {
                                Toast.makeText(this.context, "已加入過濾", Toast.LENGTH_SHORT).show()
                                Handler().postDelayed({ loadKeywordFilters() }, 1000)
                            } else
                                Toast.makeText(this.context, "已有相同關鍵字", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this.context, "關鍵字不能為空", Toast.LENGTH_SHORT).show()
                        }
                    }

                    builder.create().show()

                    true
                }

                else -> true
            }

        }
    }

    private fun loadKeywordFilters() {
        launchIo {
            // The fetch runs inside launchIo, and its result replaces the whole list instead of
            // merging into it.
            val data = MeApi.FilterKeywordApi().getKeywords().response.keyword_filter_list
            // If the fragment has lost its context, context is null and the UI update is skipped.
            context?.runOnUiThread2 {
                keywords.clear()
                keywords.addAll(data)

                recyclerView.hideShimmerAdapter()

                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun deleteKeywordFilter(keyword: FilterKeyword) {
        launchIo {
            // The keyword is removed from the server by filter_id, then through
            // Utils.dropTopicListFilter, and only then from the shown list.
            MeApi.FilterKeywordApi().removeKeyword(keyword.filter_id)
            Utils.dropTopicListFilter(keyword)
            context?.runOnUiThread2 {
                // remove drops the first element equal to keyword, which is the instance the tap
                // supplied.
                keywords.remove(keyword)
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }
}
