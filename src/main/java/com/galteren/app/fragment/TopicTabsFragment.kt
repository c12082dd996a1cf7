/*
 * Hosts a ViewPager of topic lists under a TabLayout, choosing its tabs from the mode stored in
 * the fragment arguments: search sort orders, the user's replied, created and draft lists, another
 * user's history, or a category's sub categories or fixed listings. The Factory methods write the
 * arguments, onCreateView inflates the binding, and onActivityCreated reads the arguments and
 * builds the TabsAdapter, so the binding must exist before that step runs. TabsAdapter creates
 * each page on demand and caches live pages by position for the current-page helpers. Page
 * selection updates the title, the selected category ids, the edge-swipe gesture and draft
 * refreshes.
 */
package com.galteren.app.fragment

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.customview.widget.ViewDragHelper
import androidx.viewpager.widget.ViewPager
import app.databinding.TopicListPagerBinding
import com.google.android.material.tabs.TabLayout
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.activity.MainActivity
import com.galteren.app.activity.ProfileFragment
import com.galteren.app.api.UserApi
import com.galteren.app.obj.Category
import com.galteren.app.utils.AppSettings

class TopicTabsFragment : Fragment() {

    /**
     * Placeholder with an empty name, so the same-category check in applyCategory cannot match
     * before a real category has been applied.
     */
    private var category = Category(0, "", false, "", "", null)

    private lateinit var binding: TopicListPagerBinding

    /**
     * Read from the arguments in onActivityCreated; getItem and the page listener both branch on
     * it, so it must be set before the adapter builds any page.
     */
    var mode = ThreadListFragment.MODE_CATEGORY
        private set

    // Used only in search mode
    lateinit var mQuery: String

    var refreshing = false

    // A user id used for retrieving history from a different user (mode = modeOther)
    var userId = ""
        private set

    /**
     * Stays -1 when the arguments lack the key, and is passed unchanged to every search page.
     */
    private var searchCategoryId = -1
    private var searchSubCategoryId = -1

    /**
     * Set to "thread" or "user" by newSearchInstance and forwarded to each search page.
     */
    var searchMode = "thread"
        private set

    /**
     * Written only in onPageSelected from the chosen tab's title, so it stays empty until a page
     * is selected.
     */
    var currentTitle = ""

    /**
     * Hold the category and sub category of the page selected in category mode; selection in any
     * other mode resets both to -1.
     */
    var selectedCategoryId = -1
    var selectedSubCategoryId = -1

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Throws if the fragment has no arguments, so it must be created through one of the
        // Factory methods.
        val args = arguments!!

        mode = args.getInt(argModeKey)
        // Falls back to an empty query when the key is absent, which is the case outside search
        // mode.
        mQuery = args.getString(argQueryKey, "")

        // Present whenever the fragment came from newInstanceForUser, where it may hold an empty
        // string.
        if (args.containsKey(argUserIdKey)) {
            userId = args.getString(argUserIdKey)!!
        }

        if (args.containsKey(argSearchCategoryKey)) {
            searchCategoryId = args.getInt(argSearchCategoryKey)
        }
        if (args.containsKey(argSearchSubCategoryKey)) {
            searchSubCategoryId = args.getInt(argSearchSubCategoryKey)
        }
        if (args.containsKey(argSearchModeKey)) {
            searchMode = args.getString(argSearchModeKey)!!
        }

        // Runs after onCreateView, so binding is already inflated at this point.
        Utils.setThemedElements(context!!, binding.tabLayout)

        binding.run {

            // Clears tabs left from an earlier run before the pager is linked again.
            tabLayout.removeAllTabs()

            // Linked before the adapter exists; the TabLayout fills its tabs from the adapter's
            // page titles once pager.adapter is assigned below.
            tabLayout.setupWithViewPager(pager)
            // Keeps one page on each side of the current one alive, so fragmentsByPosition usually
            // holds at most three entries.
            pager.offscreenPageLimit = 1

            // Setup the view pager
            when (mode) {
                // Names and ids are parallel lists: tab i shows names[i] and its page uses ids[i]
                // as the sort order, e.g. the third tab sorts by desc_reply_time.
                ThreadListFragment.MODE_SEARCH -> {
                    val names = arrayListOf(
                            "最相關",
                            "主題新至舊",
                            "回覆新至舊"
                    )
                    val ids = arrayListOf(
                            "score",
                            "desc_create_time",
                            "desc_reply_time"
                    )
                    adapter = TabsAdapter(childFragmentManager, names, ids)
                }
                // The "draft" id is matched in getItem to build a DraftListFragment instead of a
                // thread list.
                ThreadListFragment.MODE_OUTBOX -> {
                    val names = arrayListOf(
                            "回覆",
                            "發表",
                            "草稿"
                    )
                    val ids = arrayListOf(
                            "replied",
                            "created",
                            "draft"
                    )
                    adapter = TabsAdapter(childFragmentManager, names, ids)
                }
                ThreadListFragment.MODE_OTHER -> {
                    val names = arrayListOf(
                            "主題新至舊",
                            "回覆新至舊"
                    )
                    val ids = arrayListOf(
                            UserApi.createTimeKey,
                            UserApi.replyTimeKey
                    )
                    adapter = TabsAdapter(childFragmentManager, names, ids)
                }
                else -> {
                    // Category mode: applyCategory assigns the adapter field itself, which must
                    // happen before adapter.count is read below; the !! throws if the category
                    // argument is missing.
                    val cate = args.getParcelable<Category>(argCategoryKey)!!
                    applyCategory(cate)
                }
            }

            // Beyond four tabs the strip scrolls; e.g. a category with five sub categories
            // scrolls, while the three search tabs stay fixed.
            if (adapter.count > 4) {
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)
            }

            pager.adapter = adapter

            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageScrolled(position: Int,
                                            positionOffset: Float,
                                            positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {

                    // On any tab after the first, the edge gesture is off so a horizontal swipe
                    // pages the pager instead of closing the profile or opening the drawer. In
                    // modeOther the parent is assumed to be a ProfileFragment.
                    if (mode == ThreadListFragment.MODE_OTHER) {
                        (parentFragment as ProfileFragment).getSwipeBackLayout()
                                .setEnableGesture(position == 0)
                    } else if (parentFragment is MainActivity) {
                        (parentFragment as MainActivity).binding.drawerLayout
                                .leftDragger.setEdgeTrackingEnabled(if (position == 0) ViewDragHelper.EDGE_LEFT else 0)
                    }

                    currentTitle = adapter.getPageTitle(position).toString()

                    // The position indexes sub_category directly, which lines up because
                    // applyCategory builds the tabs from that same list in the same order;
                    // categories 2 and 3 have fixed tabs instead.
                    if (mode == ThreadListFragment.MODE_CATEGORY) {
                        // When this check fails, the previously selected ids are left unchanged.
                        if (category.sub_category != null && category.cat_id != 2 && category.cat_id != 3) {
                            selectedCategoryId = category.cat_id
                            selectedSubCategoryId = category.sub_category!![position].sub_cat_id
                        }
                    } else {
                        selectedCategoryId = -1
                        selectedSubCategoryId = -1
                    }

                    if (parentFragment is MainActivity) {
                        (parentFragment as MainActivity).onViewResumedHook()
                    }

                    // Only an instantiated page can be found here; the draft list reloads each
                    // time its tab is selected.
                    if (adapter.getFragmentAt(position) is DraftListFragment) {
                        (adapter.getFragmentAt(position) as DraftListFragment)
                                .refresh()
                    }
                }
            })
        }
    }

    private lateinit var adapter: TabsAdapter

    /**
     * tabNames sets the page count, and tabOrders and subCategoryIds are read at the same
     * position; when subCategoryIds is given, tabOrders is never read, so a one-item placeholder
     * list is enough.
     */
    inner class TabsAdapter(fm: FragmentManager,
                            private val tabNames: List<String>,
                            private val tabOrders: List<String>,
                            private val subCategoryIds: List<Int>? = null)
        : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return tabNames.size
        }

        override fun getPageTitle(ind: Int): CharSequence {
            return tabNames[ind]
        }

        /**
         * Branches are tried in order, so the mode checks win over subCategoryIds and only
         * category mode reaches the last two.
         */
        override fun getItem(pos: Int): Fragment = when
        {
            mode == ThreadListFragment.MODE_SEARCH
                    -> ThreadListFragment.newSearchInstance(mQuery,
                    tabOrders[pos], searchCategoryId, searchSubCategoryId, searchMode)
            mode == ThreadListFragment.MODE_OUTBOX -> {
                if (tabOrders[pos] == "draft") {
                    DraftListFragment.newInstance()
                } else {
                    ThreadListFragment.newUserInstance(mode, tabOrders[pos])
                }
            }
            mode == ThreadListFragment.MODE_OTHER
                    -> ThreadListFragment.newUserInstance(mode, tabOrders[pos], userId)
            subCategoryIds == null -> {
                // Without sub categories, the tab order selects the listing type
                ThreadListFragment.newCategoryTypeInstance(category, tabOrders[pos])
            }
            else -> {
                // Otherwise, we are showing sub-category
                ThreadListFragment.newCategoryInstance(category, subCategoryIds[pos])
            }
        }

        // Cache for current fragments
        private val fragmentsByPosition = SparseArray<Fragment>()

        /**
         * Returns null for a page that is not live, e.g. one two positions away from the current
         * page with offscreenPageLimit 1.
         */
        fun getFragmentAt(position: Int): Fragment? {
            return fragmentsByPosition[position]
        }

        /**
         * Records whatever the state adapter returns, whether newly built through getItem or
         * restored, so callers reach the live page by position.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            fragmentsByPosition.put(position, fragment)
            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {

            // Removed before the superclass tears the page down, so the cache stops returning it.
            fragmentsByPosition.remove(position)

            super.destroyItem(container, position, obj)
        }
    }

    fun setCurrentPageFilter(sortType: Int) {
        // A missing page is skipped; the current page must otherwise be a ThreadListFragment or the
        // cast throws.
        adapter.getFragmentAt(binding.pager.currentItem)?.let {
            (it as ThreadListFragment).setSortType(sortType)
        }
    }

    /**
     * Null when the current page is not in the cache.
     */
    fun getCurrentFragment(): Fragment? {
        return adapter.getFragmentAt(binding.pager.currentItem)
    }

    fun getCurrentTopicList(): ThreadListFragment {
        // The current page must already exist and be a ThreadListFragment, otherwise the cast
        // throws.
        return adapter.getFragmentAt(binding.pager.currentItem) as ThreadListFragment
    }

    /**
     * A repeat call with the same cat_id, once a named category is applied, changes nothing; a
     * different cat_id replaces category and rebuilds the adapter.
     */
    private fun applyCategory(cat: Category) {
        // Don't reset if the category has not changed
        if (category.name != "" && cat.cat_id == category.cat_id) {
            return
        }

        // Stored before the adapter is built because getItem reads category when creating pages.
        category = cat

        // Only a MainActivity parent gets its toolbar title updated; any other parent is left
        // alone.
        if (parentFragment is MainActivity) {
            (parentFragment as MainActivity).setToolbarTitle(cat.name)
        }

        // Set the new adapter for the view pager
        binding.pager.run {
            // Drops the old page views before a new adapter is built for this pager.
            removeAllViews()
            // cat_id 2 gets three fixed tabs whose orders go to newCategoryTypeInstance.
            if (cat.cat_id == 2) {
                this@TopicTabsFragment.adapter = TabsAdapter(
                        childFragmentManager,
                        arrayListOf("即時熱門", "今天熱門", "本週精選"),
                        arrayListOf("now", "daily", "weekly")
                )
            } else if (cat.cat_id == 3) {
                removeAllViews()
                // A single tab needs no strip, so the tab layout is hidden.
                binding.tabLayout.visibility = View.GONE
                this@TopicTabsFragment.adapter = TabsAdapter(childFragmentManager,
                        arrayListOf("最新"), arrayListOf(""))
            }
            else {
                removeAllViews()
                if (cat.sub_category != null) {
                    val names = ArrayList<String>()
                    val ids = ArrayList<Int>()
                    for (subCat in cat.sub_category!!.iterator()) {
                        names.add(subCat.name)
                        ids.add(subCat.sub_cat_id)
                    }

                    // A lone sub category hides the strip; two or more keep it visible.
                    if (cat.sub_category!!.size == 1) {
                        binding.tabLayout.visibility = View.GONE
                    }

                    this@TopicTabsFragment.adapter = TabsAdapter(
                            childFragmentManager,
                            names,
                            arrayListOf(""),
                            ids
                    )

                } else {
                    // With no sub categories there are two listing tabs, with the orders "" and
                    // "Hot".
                    this@TopicTabsFragment.adapter = TabsAdapter(
                            childFragmentManager,
                            arrayListOf("最新", "熱門"),
                            arrayListOf("", "Hot")
                    )
                }
            }
        }
    }

    /**
     * Every factory writes argModeKey; the other keys are written only for the modes that read
     * them.
     */
    companion object Factory {
        private val argQueryKey = "args_query"
        private val argCategoryKey = "args_category"
        private val argModeKey = "args_mode"

        // Used for retrieving history from other user
        private val argUserIdKey = "args_user_id"

        // Used for search
        private val argSearchCategoryKey = "args_search_cate"
        private val argSearchSubCategoryKey = "args_search_subcate"
        private val argSearchModeKey = "args_search_mode"

        /**
         * The tabs expect MODE_OUTBOX or MODE_OTHER; any other mode takes the category branch and
         * needs a category argument, which this factory does not write.
         */
        fun newInstanceForUser(mode: Int, user_id: String = ""): TopicTabsFragment {
            val fragment = TopicTabsFragment()
            val bundle = Bundle()
            bundle.putInt(argModeKey, mode)
            bundle.putString(argUserIdKey, user_id)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * The category travels as a Parcelable and is applied through applyCategory in
         * onActivityCreated.
         */
        fun newInstanceForCategory(mCategory: Category): TopicTabsFragment {
            val fragment = TopicTabsFragment()
            val bundle = Bundle()
            bundle.putParcelable(argCategoryKey, mCategory)
            bundle.putInt(argModeKey, ThreadListFragment.MODE_CATEGORY)
            fragment.arguments = bundle
            return fragment
        }

        fun newSearchInstance(mQuery: String,
                              searchCategoryId: Int,
                              searchSubCategoryId: Int,
                              isUser: Boolean): TopicTabsFragment {
            val fragment = TopicTabsFragment()
            val bundle = Bundle()
            bundle.putString(argQueryKey, mQuery)
            bundle.putInt(argSearchCategoryKey, searchCategoryId)
            bundle.putInt(argSearchSubCategoryKey, searchSubCategoryId)
            // isUser becomes the search mode string that is read back into searchMode.
            bundle.putString(argSearchModeKey, if (isUser) "user" else "thread")
            bundle.putInt(argModeKey, ThreadListFragment.MODE_SEARCH)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        binding = TopicListPagerBinding.inflate(inflater)
        return binding.root
    }

    /**
     * The current page must be a ThreadListFragment; a draft page makes the cast throw.
     */
    fun refreshCurrentTab() {
        adapter.getFragmentAt(binding.pager.currentItem)?.let {
            (it as ThreadListFragment).reloadFirstPage()
        }
    }

    override fun onResume() {
        super.onResume()

        // The custom background setting picks the translucent drawable pair; within either pair,
        // Utils.usingTheme equal to 43 selects the dark drawable, and any other value selects the
        // light one.
        if (AppSettings.isCustomBgEnabled()) {
            binding.tabLayout?.setBackgroundResource(
                    if (Utils.usingTheme == 43) {
                        R.drawable.action_bar_translucent_dark
                    } else {
                        R.drawable.action_bar_translucent_light
                    }
            )
        } else {
            binding.tabLayout?.setBackgroundResource(
                    if (Utils.usingTheme == 43) {
                        R.drawable.action_bar
                    } else {
                        R.drawable.action_bar_light
                    }
            )
        }
    }

}
