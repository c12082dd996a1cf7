/*
 * Shows the splash screen by hosting SplashFragment in the contentFrame of the activity_master
 * layout.
 */
package com.galteren.app

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.galteren.app.activity.SplashFragment

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_master)

        var ft = supportFragmentManager.beginTransaction()
        val oldfrag = supportFragmentManager.findFragmentById(R.id.contentFrame)
        // Any fragment already in contentFrame, such as one restored after recreation, is removed
        // first so only one splash is shown.
        if (oldfrag != null) ft.remove(oldfrag).commit()

        ft = supportFragmentManager.beginTransaction()
        ft.disallowAddToBackStack()
        ft.add(R.id.contentFrame, SplashFragment.newInstance())
        ft.commit()
    }
}
