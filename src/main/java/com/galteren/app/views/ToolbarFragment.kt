/*
 * Styles a supplied toolbar for fragments and, on back navigation, shows the view of the previous
 * ToolbarFragment. After each onSaveInstanceState it calls noteStateNotSaved on the activity's
 * fragment holder through reflection. setupToolbar has to run before the title and visibility
 * setters do anything, since they act on the stored toolbar. The reflective lookup finds
 * mFragments by walking the activity's superclasses, then finds the method on that object's
 * classes, and caches both once the method is found.
 */
package com.galteren.app.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.activity.ShortcutImageFragment
import com.galteren.app.activity.ThreadPageFragment
import java.lang.reflect.Field
import java.lang.reflect.Method

open class ToolbarFragment : BaseFragment() {
    var toolbar: Toolbar? = null
    private var backButtonVisible = true
    private var host: FragmentHost? = null

    private var noteStateNotSavedMethod: Method? = null
    private var fragmentManagerObject: Any? = null
    /**
     * Simple class names at which the superclass walk in invokeNoteStateNotSaved stops.
     */
    private var fragmentBaseClassNames = arrayOf("Activity", "FragmentActivity")

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // host stays null when the context does not implement FragmentHost, and onDetach clears it
        // again.
        if (context is FragmentHost) {
            host = context
        }
        if (activity is MasterActivity) {
            masterActivity = activity as MasterActivity
        }
    }

    open fun setToolbarTitle(title: String) {
        if (toolbar != null) {
            toolbar!!.title = title
        }
    }

    /** Shows or hides the toolbar's back arrow, now and on a toolbar set up later. */
    fun setBackButtonVisible(visible: Boolean) {
        backButtonVisible = visible
        if (!visible) toolbar?.navigationIcon = null
    }

    fun showToolbarTitle(show: Boolean) {
        toolbar?.findViewById<TextView>(R.id.toolbarTitle)?.visibility = if (show) View.VISIBLE else View.GONE
        // Hiding clears the title text, so showing again displays no title until setToolbarTitle
        // is called.
        if (!show) toolbar?.title = null
    }

    fun setToolbarVisible(visible: Boolean) {
        toolbar?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    open fun setupToolbar(toolbar: Toolbar) {
        // Stored before styling, so the later setters act on this toolbar.
        this.toolbar = toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.navigationIcon!!.setColorFilter(
                if (Utils.usingTheme == 42) Color.parseColor("#222222") else Color.parseColor("#FFFFFF"),
                PorterDuff.Mode.SRC_IN
        )
        if (!backButtonVisible) toolbar.navigationIcon = null
        toolbar.overflowIcon!!.setColorFilter(
                if (Utils.usingTheme == 42) Color.parseColor("#222222") else Color.parseColor("#FFFFFF"),
                PorterDuff.Mode.SRC_IN
        )
        if (Utils.usingTheme == 42) {
            toolbar.setTitleTextColor(Color.parseColor("#222222"))
            val titleView = if (this.toolbar != null) this.toolbar!!.findViewById<TextView>(R.id.toolbarTitle) else null
            titleView?.setTextColor(Color.parseColor("#222222"))
        }
        toolbar.setNavigationOnClickListener {
            // activity is null once the fragment is detached, and then the click does nothing.
            val hostActivity = activity
            hostActivity?.onBackPressed()
        }
        val parent = toolbar.parent
        if (parent != null) {
            if (parent is AppBarLayout) {
                Utils.setThemedElements(requireContext(), parent)
            } else if (parent is FrameLayout && parent.id == R.id.toolbar_container) {
                // The container's parent must be an AppBarLayout, or the cast throws.
                Utils.setThemedElements(requireContext(), parent.parent as AppBarLayout)
            }
        }
    }

    /**
     * Walks the fragment manager's list downward from this fragment and reveals the nearest
     * earlier ToolbarFragment that still has a view. Every path returns false. Example: with a
     * list fragment, a ThreadPageFragment and this ShortcutImageFragment, index 2 is found and
     * index 1 gets updateShortcutIcon and becomes visible. Nothing happens with fewer than two
     * fragments or when this one is missing.
     */
    open fun handleBackNavigation(): Boolean {
        val fm = fragmentManager
        var fragments: List<Fragment?>? = null
        if (fm != null) {
            fragments = fm.fragments
        }
        if (fragments != null && fragments.size > 1) {
            val index = fragments.indexOf(this)
            if (index != -1) {
                val shortcutFragment = fragments[index]
                for (i in index - 1 downTo 0) {
                    val next = fragments[i]
                    // Fragments without a view or of another type are skipped, and the search goes
                    // further down.
                    if (next?.view != null && next is ToolbarFragment) {
                        // Leaving a ShortcutImageFragment refreshes the shortcut state on the page
                        // beneath it.
                        if (shortcutFragment is ShortcutImageFragment && next is ThreadPageFragment) {
                            next.updateShortcutIcon()
                        }
                        next.requireView().visibility = View.VISIBLE
                        next.resumedFromBack = true
                        return false
                    }
                }
            }
        }
        return false
    }

    open fun onViewCreatedHook() {}

    open fun onViewResumedHook() {}

    override fun onDestroyView() {
        // The view is taken out of whatever parent holds it before the superclass tears it down.
        if (view != null) {
            val parent = if (view != null) view!!.parent else null
            if (parent != null) {
                (parent as ViewGroup).removeView(view)
            }
        }
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        host = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try {
            invokeNoteStateNotSaved()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * The first successful lookup caches the manager object and method, so later calls skip
     * reflection. The walk up the host activity's superclasses stops at the first one named
     * Activity or FragmentActivity. If neither is reached it runs out of superclasses, and the
     * exception is swallowed below.
     */
    private fun invokeNoteStateNotSaved() {
        try {
            if (noteStateNotSavedMethod != null && fragmentManagerObject != null) {
                noteStateNotSavedMethod!!.invoke(fragmentManagerObject)
                return
            }
            var clazz: Class<*> = requireActivity().javaClass
            do {
                clazz = clazz.superclass as Class<*>
            } while (fragmentBaseClassNames[0] != clazz.simpleName && fragmentBaseClassNames[1] != clazz.simpleName)
            val mFragmentsField = findField(clazz, "mFragments")
            if (mFragmentsField != null) {
                // Field.get on the activity yields the object that should hold noteStateNotSaved.
                // It is kept even if the lookup below fails, and the next call then repeats the
                // search.
                fragmentManagerObject = mFragmentsField[requireActivity()]
                // No parameter types are passed, so only a zero-argument noteStateNotSaved
                // matches.
                noteStateNotSavedMethod = findMethod(fragmentManagerObject, "noteStateNotSaved")
                if (noteStateNotSavedMethod != null) {
                    noteStateNotSavedMethod!!.invoke(fragmentManagerObject)
                    return
                }
            }
        } catch (e: Exception) {
            // reflection failures are ignored
        }
    }

    /**
     * Checks startWith and each superclass up to Object. Each class without the field records an
     * exception in Crashlytics, so a field found high in the chain leaves several reports.
     * setAccessible lets a private field be read.
     */
    private fun findField(startWith: Class<*>?, fieldName: String): Field? {
        var clazz = startWith
        while (clazz != null) {
            try {
                val field = clazz.getDeclaredField(fieldName)
                field.setAccessible(true)
                return field
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                clazz = clazz.superclass
            }
        }
        return null
    }

    private fun findMethod(instance: Any?, methodName: String, vararg params: Class<*>?): Method? {
        // instance must be non-null. The walk stops before Object itself, and each class that
        // lacks the method is recorded in Crashlytics.
        var clazz: Class<*> = instance!!.javaClass
        while (clazz != Any::class.java) {
            try {
                return clazz.getDeclaredMethod(methodName, *params)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                clazz = clazz.superclass as Class<*>
            }
        }
        return null
    }

    interface FragmentHost {
        fun setFragmentFrom(fromFragment: Fragment, toFragment: Fragment)
    }
}

/**
 * AppFragment is another name for ToolbarFragment, not a separate type.
 */
typealias AppFragment = ToolbarFragment
