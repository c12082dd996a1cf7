/*
 * Shows a dialog that lists the host activity's categories and reports the chosen category and
 * subcategory ids back to the caller as a fragment result under the key "CategorySelectFragment".
 * onCreate picks the dialog style and reads the mode argument. onCreateView makes sure the
 * activity's property data and menu items exist, picks a grid or list layout, and connects the
 * adapter's clicks. A click either selects the category at once or opens a subcategory chooser.
 * Every selection ends in selectCategory, which logs an analytics event, posts the result and
 * dismisses.
 */
package com.galteren.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.galteren.app.AppConfig
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.adapter.FixedCategoryAdapter
import com.galteren.app.obj.ObjMenuItem
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.utils.AppSettings

class CategoryPopupFragment : AppCompatDialogFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var mActivity: MasterActivity
    /**
     * Stays -1 until onCreate reads the "mode" argument, and only mode 2 shows the select-all row.
     */
    private var mode: Int = -1

    companion object {

        /**
         * Mode is kept in the arguments Bundle rather than a field, so it is restored when the
         * system re-creates the fragment.
         */
        fun newInstance(mode: Int): CategoryPopupFragment {
            val fragment = CategoryPopupFragment()
            val args = Bundle().apply {
                putInt("mode", mode)
            }
            fragment.arguments = args
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, if (AppSettings.getThemeName() == "light") R.style.DialogLight else R.style.DialogDark)
        // The -1 fallback applies only when arguments is null, because Bundle.getInt returns 0 for
        // a missing key.
        mode = arguments?.getInt("mode") ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_cate_popup, container, false)
        mActivity = activity as MasterActivity
        recyclerView = view.findViewById(R.id.recyclerView) as RecyclerView

        // When the activity has no parsed property data, it is parsed from the stored settings
        // string and the menu items are rebuilt; an empty stored string skips both steps.
        if(mActivity.propertyJson==null) {
            if(AppSettings.getProperty().length>0){
                mActivity.propertyJson = mActivity.gson?.fromJson(AppSettings.getProperty(), PropertyJson::class.java)
                mActivity.buildMenuItems()
            }
        }

        // A second rebuild runs when menu items are still empty but the category list has entries,
        // so the adapter is not handed an empty list while data exists.
        if(mActivity.menuItems.isEmpty()) {
            if(mActivity.propertyJson?.response?.category_list?.isNotEmpty() == true) {
                mActivity.buildMenuItems()
            }
        }

        // Under this theme, a view of a fixed color that fills its parent is laid over the base
        // view.
        if(AppSettings.getThemeName() == "bed") {
            val baseView = view.findViewById(R.id.baseview) as ViewGroup
            val mask = View(activity)
            mask.setBackgroundColor(-1442840576).also { mask.layoutParams = LinearLayout.LayoutParams(-1,-1) }
            baseView.addView(mask)
        }

        val useNewMenu = AppSettings.getBoolean2("setting_new_menu",true)

        // Two-column grid in which a MODE_TYPE item spans both columns. The span lookup indexes
        // mActivity.menuItems by adapter position, so that list must be the one the adapter shows.
        fun getLayoutManager(): GridLayoutManager {
            return GridLayoutManager(mActivity, 2, GridLayoutManager.VERTICAL, false).also {
                it.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(i: Int): Int {
                        return if (mActivity.menuItems[i].itemMode == ObjMenuItem.MODE_TYPE) 2 //MODE_TYPE items take the full row
                        else 1 // other items take half a row
                    }
                })
            }
        }

        // A plain list is used when the new-menu setting is off or no fixed category list exists.
        // If propertyJson is null, the !! throws and the catch falls back to the grid.
        val layoutManager = try {
            if(!useNewMenu || mActivity.propertyJson!!.response.fixed_category_list==null) {
                LinearLayoutManager(mActivity)
            }
            else getLayoutManager()
        } catch (e:Exception) {
            getLayoutManager()
        }



        // The select-all action reports catID -1 and subCatID -1.
        if(mode == 2){
            view.findViewById<TextView>(R.id.select_all).setVisibility(View.VISIBLE)
            view.findViewById<TextView>(R.id.select_all).setOnClickListener {
                selectCategory(-1,-1)
            }
        }
        else {
            view.findViewById<TextView>(R.id.select_all).setVisibility(View.GONE)
        }


        val adapter = FixedCategoryAdapter(mActivity,mActivity.menuItems,mode).also {
            it.setOnCardClickListener(object : FixedCategoryAdapter.FixedCategoryClickListener {

                override fun onItemClick(mView: View, position: Int) {
                    val item = mActivity.menuItems[position]


                    // Clicks on items without a category, or on categories that are not postable,
                    // do nothing.
                    val category = item.category ?: return
                    val sub_category = category.sub_category

                    if(!category.postable) return

                    if(sub_category==null){
                        selectCategory(category.cat_id,-1)
                        return
                    }

                    // Index 0 of both lists is a fixed leading entry paired with id -1, so the
                    // dialog's which index maps straight into postableSubCateId. Example: postable
                    // subcategories 5 and 9 give ids [-1, 5, 9], and tapping the third row selects
                    // 9.
                    val menuItemsStr = ArrayList<String>().apply {
                        add("未分類")
                    }
                    val postableSubCateId = ArrayList<Int>().apply {
                        add(-1)
                    }
                    for(sub in sub_category) {
                        if(sub.postable){
                            menuItemsStr.add(sub.name)
                            postableSubCateId.add(sub.sub_cat_id)
                        }
                    }


                    // When no subcategory is postable, only the leading entry is left, so the
                    // category is selected without showing a dialog.
                    if(menuItemsStr.size<=1) {
                        selectCategory(category.cat_id,-1)
                        return
                    }

                    AlertDialog.Builder(mActivity, AppController.dialogStyle).setTitle("分類")
                            .setItems(menuItemsStr.toTypedArray(), { dialog, which ->
                                selectCategory(category.cat_id,postableSubCateId[which])
                            }).show()

                }

                override fun onItemLongClick(mView: View, position: Int) {
                }

            })
        }

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        return view
    }

    /**
     * The analytics event is logged only while the fragment has a context, but the result is
     * posted and the dialog dismissed either way. Analytics gets the ids as strings, and the
     * result Bundle carries them as ints.
     */
    fun selectCategory(catID:Int, subCatID:Int) {
        context?.let {
            val bundle = Bundle().apply {
                putString("cat_id", catID.toString())
                putString("sub_cat_id", subCatID.toString())
                putString("AppVersionCode", "7010436")
            }
            FirebaseAnalytics.getInstance(it).run {
                logEvent("SetCategory", bundle)
                // Only development builds also set a user property.
                if (AppConfig.DEVELOP) {
                    setUserProperty("device_group", "ksjnavadskljh")
                }
            }
        }
        val cData = Bundle()
        cData.putInt("cat_id",catID)
        cData.putInt("sub_cat_id",subCatID)
        setFragmentResult("CategorySelectFragment",cData)
        dismiss()
    }




}
