/*
 * Hosts a stack of fragments in one container, styled by the app-wide theme setting. onCreate
 * picks the theme, inflates the layout and pushes the default fragment, and showFragment adds each
 * later fragment on top and records it on the back stack. Each back press pops one entry, and
 * popping the last one also finishes the activity.
 */
package com.galteren.app.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.h.DefaultFragments

class PrivateMessageActivity : AppCompatActivity() {

    fun showFragment(frag: Fragment) {
        val ft = supportFragmentManager.beginTransaction()

        ft.add(R.id.container, frag)
        ft.addToBackStack(frag.tag ?: frag::class.java.simpleName)
        ft.commit()
    }

    private fun showDefaultFragment() {
        // A recreated activity gets its back stack restored, so this check keeps it from adding a
        // second default fragment.
        if (supportFragmentManager.backStackEntryCount==0) {
            showFragment(DefaultFragments.create())
        }
    }

    override fun onBackPressed() {
        when(supportFragmentManager.backStackEntryCount) {
            1 -> { supportFragmentManager.popBackStack(); finish() }
            in 2..Int.MAX_VALUE ->  supportFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before the content view is inflated, or its views would not take it.
        if(AppController.theme=="light"){
            setTheme(R.style.AppTheme_Light)
        }else{
            setTheme(R.style.AppTheme)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_message)
        showDefaultFragment()
    }
}
