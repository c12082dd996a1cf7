/*
 * Shows a searchable list of the app's preferences inside a toolbar fragment. When the view is
 * created, it wires the adapter and the search view and shows recently searched preferences read
 * from the database on a background coroutine. It also builds a preference index from a YAML file
 * in the background. Submitting a non-empty query replaces the list with matches from that index,
 * while an empty submit reloads the recent searches. Taps on items pass through a forwarding
 * listener to the externally set listener, and both are cleared when the view is destroyed.
 */
package com.galteren.app.fragment.preference

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.adapter.PreferenceAdapter
import com.galteren.app.adapter.PreferenceAdapter.PreferenceItem
import com.galteren.app.launchIo
import com.galteren.app.utils.PreferenceIndex
import com.galteren.app.views.MaterialSearchView
import com.galteren.app.views.ToolbarFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PreferenceSearchFragment : ToolbarFragment() {
  protected var adapter: PreferenceAdapter? = null
  private var rootLayout: RelativeLayout? = null
  private var recyclerView: RecyclerView? = null
  private var searchView: MaterialSearchView? = null
  private var preferenceStore: PreferenceIndex? = null
  var listener: PreferenceSelectListener? = null
  /**
   * The forwarder reads listener each time it is called, so the adapter does not need rebuilding
   * when the listener changes.
   */
  private var selectionForwarder: PreferenceSelectListener? = newSelectionForwarder()

  private fun newSelectionForwarder(): PreferenceSelectListener = object : PreferenceSelectListener {
    override fun onPreferenceSelected(preference: PreferenceItem) {
      listener?.onPreferenceSelected(preference)
    }
  }

  interface PreferenceSelectListener {
    fun onPreferenceSelected(preference: PreferenceItem)
  }

  private fun loadRecentSearches() {
    launchIo {
      // If the database or DAO is null, or the count is zero, nothing is posted and the list keeps
      // its current items.
      AppController.database?.recentUploadImgDao?.let { dao ->
        if (dao.countPreferences() > 0) {
          // Header row followed by the recently searched preferences
          val items = arrayListOf(PreferenceItem(-999, "最近搜尋"))
          items.addAll(dao.getRecentPreferences().map { item ->
            val parentId = item.prefParent
            // A parent id of -1 means there is no parent; otherwise the parent id travels as a
            // single child item with an empty title and summary.
            PreferenceItem(item.prefId, item.prefTitle, item.prefSummary, if (parentId != -1) arrayListOf(PreferenceItem(parentId, "", "")) else null)
          })
          // Adapter updates must happen on the main thread, so the result is posted back from the
          // IO coroutine.
          CoroutineScope(Dispatchers.Main).launch { adapter!!.setItems(items) }
        }
      }
    }
  }

  private fun filterPreferences(query: String) {
    // Until loadPreferences has finished, preferenceStore is null and a submit leaves the list
    // unchanged.
    preferenceStore?.search(query)?.let {
      adapter!!.setItems(it)
      adapter?.notifyDataSetChanged()
    }
  }

  private fun setupViews() {
    setupToolbar(toolbar!!)
    setToolbarTitle("")
    // onDestroyView nulls the forwarder, so a recreated view gets a fresh one here.
    adapter = PreferenceAdapter(requireContext(), selectionForwarder ?: newSelectionForwarder().also { selectionForwarder = it })
    recyclerView?.adapter = adapter
    recyclerView?.layoutManager = LinearLayoutManager(context)
    loadRecentSearches()
    searchView?.run{
      setSearchMode(MaterialSearchView.SearchMode.Basic)
      setHint("搜尋設定")
      setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
          if (!query.isNullOrEmpty()) {
            filterPreferences(query)
          } else {
            loadRecentSearches()
          }
          return true
        }

        // Typing alone does nothing; filtering runs only when a query is submitted.
        override fun onQueryTextChange(newText: String?): Boolean {
          return true
        }
      })
      showSearch(false)
      // The search view cannot be closed on its own; closing it backs out of the activity instead.
      setCanCloseSearch(false, MaterialSearchView.CloseSearchListener {
        onCloseSearch()
      })
    }
  }

  private fun onCloseSearch() {
    activity?.onBackPressed()
  }

  private fun loadPreferences() {
    CoroutineScope(Dispatchers.IO).launch {
      // The index is assigned from an IO thread and later read on the main thread by
      // filterPreferences.
      preferenceStore = PreferenceIndex.PreferenceIndexBuilder().configure(requireContext(), "preference.yaml").build()
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_setting_search, container, false) as RelativeLayout
    rootLayout = view
    recyclerView = view.findViewById(R.id.recyclerView)
    toolbar = view.findViewById(R.id.toolbar)
    searchView = view.findViewById(R.id.search_view)
    // setupViews dereferences toolbar with !!, so toolbar must be assigned before this call.
    setupViews()
    loadPreferences()
    return wrapRootView(rootLayout)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    selectionForwarder = null
    listener = null
  }
}
