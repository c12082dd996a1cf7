/*
 * Builds a bottom sheet with a user's name and id header, a block button and a list of action
 * rows, and sends each tap back through a MenuCallback. create stores every argument in companion
 * fields and returns a new instance; onCreateView later reads those shared fields, so create must
 * run before the sheet is shown, and a newer create call changes what any sheet built afterwards
 * displays. Each action row is a MenuItem2 whose container is added to the menu container. Every
 * tap on the header, block button or a row calls the callback first and then dismisses the sheet.
 */
package com.galteren.app.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.intDpToPx
import com.galteren.app.utils.AppSettings

class ProfileBottomSheet : BottomSheetDialogFragment() {

    /**
     * Each method is called from a click listener just before dismiss, so the receiver gets the
     * event while the sheet is still attached.
     */
    interface MenuCallback {
        fun onMenuItemSelected(item: MenuItem2)
        fun onProfileClick()
        fun onBlockClick()
    }

    private var popupView: LinearLayout? = null

    /**
     * These fields belong to the class, not to one sheet, so every instance reads the values from
     * the most recent create call.
     */
    companion object {
        private var userName = ""
        private var userId = ""
        private var isBlocked = false
        private var isChaseMode = true
        private var canPin = false
        private var threadAuthorId = ""
        private var menuItemCallback: MenuCallback? = null
        private var showContinueThread = false
        /**
         * Used only when the theme value is 42, both for the header icon and label and for each
         * row icon.
         */
        private var iconColor = Color.parseColor("#7f7f7f")
        

        /**
         * Saves all arguments into the shared fields and returns a fresh sheet that carries no
         * arguments of its own.
         */
        fun create(userName: String, userId: String, isBlocked: Boolean, isChaseMode: Boolean, canPin: Boolean, threadAuthorId: String, showContinueThread: Boolean, menuItemCallback: MenuCallback): ProfileBottomSheet {
            this.userName = userName
            this.userId = userId
            this.isBlocked = isBlocked
            this.isChaseMode = isChaseMode
            this.canPin = canPin
            this.threadAuthorId = threadAuthorId
            this.menuItemCallback = menuItemCallback
            this.showContinueThread = showContinueThread
            return ProfileBottomSheet()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout
        val view = inflater.inflate(R.layout.fragment_profile_popup, container, false)
        // popupView must be set here, before applyProfileTheme, because that method finds its
        // views through popupView and does nothing while it is null.
        popupView = view as LinearLayout
        
        applyProfileTheme()
        
        // Set up the UI elements
        val profileUsername: TextView = view.findViewById(R.id.profile_username)
        val profileUserid: TextView = view.findViewById(R.id.profile_userid)
        val profileHeaderLL: LinearLayout = view.findViewById(R.id.profile_header)
        
        // Set text values
        profileUsername.text = userName
        // The id is shown with a leading "#", so userId "123" is displayed as "#123".
        profileUserid.text = "#$userId"
        
        // Apply username color based on theme
        when (Utils.usingTheme) {
            // Only theme 42 overrides the name color; every other theme keeps the color from the
            // layout.
            42 -> profileUsername.setTextColor(Color.parseColor("#000000"))
        }
        
        // Set up header click listener
        TypedValue().let {
            // Resolves selectableItemBackground from the current theme so the header shows the
            // standard touch feedback.
            context?.theme?.resolveAttribute(R.attr.selectableItemBackground, it, true)
            profileHeaderLL.isClickable = true
            profileHeaderLL.setBackgroundResource(it.resourceId)
        }
        profileHeaderLL.setOnClickListener {
            menuItemCallback?.onProfileClick()
            dismiss()
        }
        
        // Set up block button (hide for own profile)
        val profileBlock: ImageView = view.findViewById(R.id.profile_block)
        // A user cannot block themselves, so the button is hidden when the signed-in id string
        // equals the profile id.
        if(Utils.userId() == userId) profileBlock.visibility = View.GONE
        
        // SRC_IN replaces the icon's color with the tint, so the button shows a different color
        // when the user is already blocked.
        profileBlock.setColorFilter(
            if (isBlocked) resources.getColor(R.color.profileDialogBlockBtnEnabledTint) else resources.getColor(R.color.profileDialogBlockBtnTint),
            PorterDuff.Mode.SRC_IN
        )
        
        profileBlock.setOnClickListener {
            menuItemCallback?.onBlockClick()
            dismiss()
        }
        
        // Create and add menu items
        val menuItems = mutableListOf<MenuItem2>()
        
        // Chase mode option
        val chaseModeText = if (isChaseMode) "追故模式" else "解除追故"
        // The label follows isChaseMode. The numeric id passed to each MenuItem2 is what the
        // callback receives to tell the rows apart.
        menuItems.add(MenuItem2(context!!, chaseModeText, 10, 
            R.drawable.ic_chrome_reader_mode_white_24dp, menuItemCallback))
        
        // Quote reply option
        menuItems.add(MenuItem2(context!!, "引用回覆", 11, 
            R.drawable.ic_reply_white_24dp, menuItemCallback))
        
        // Share reply option
        menuItems.add(MenuItem2(context!!, "分享回覆", 12, 
            R.drawable.ic_share, menuItemCallback))
        
        // Pin option (if applicable)
        if (Utils.isUser() && Utils.userId() == threadAuthorId && canPin) {
            // Shown only when all three hold: a user is signed in, that user wrote the thread, and
            // canPin is true.
            menuItems.add(MenuItem2(context!!, "置頂回覆", 15, 
                R.drawable.toicon_icon_stone_pin, menuItemCallback))
        }
        
        // Continue thread option (if applicable)
        if (showContinueThread) {
            // Added only when showContinueThread is set, and placed just before the report row,
            // which always comes last.
            menuItems.add(MenuItem2(context!!, "建立延續主題", 170, 
                R.drawable.ic_content_copy_white_24dp, menuItemCallback))
        }
        
        // Report option
        menuItems.add(MenuItem2(context!!, "舉報回覆", 14, 
            R.drawable.ic_report_white_24dp, menuItemCallback))
        
        // Add menu items to container
        menuItems.forEach { menuItem ->
            view.findViewById<LinearLayout>(R.id.profile_menu_container).addView(menuItem.container)
        }

        // Re-apply fullscreen after the sheet has been shown
        Handler(Looper.myLooper()!!).postDelayed({
            // Runs 500 ms later, when the fragment may already be detached, so activity is checked
            // first; requireActivity would throw if no activity were attached.
            if (AppSettings.isFullscreen() && activity != null) {
                Utils.proceedFullscreen(requireActivity())
            }
        }, 500)
        
        return popupView
    }
    
    /**
     * Recolors the header icon, label card and label text for theme 42 only; other themes keep the
     * layout's colors.
     */
    private fun applyProfileTheme() {
        when (Utils.usingTheme) {
            42 -> {
                popupView?.findViewById<ImageView>(R.id.profile_icon)?.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
                popupView?.findViewById<CardView>(R.id.profile_label)?.setCardBackgroundColor(iconColor)
                popupView?.findViewById<TextView>(R.id.profile_label_text)?.setTextColor(Color.parseColor("#FFFFFF"))
            }
        }
    }
    
    /**
     * An inner class because it calls the fragment's requireContext and dismiss, so rows can be
     * built only while the fragment is attached.
     */
    inner class MenuItem2(context: Context, val title: String, val id: Int, iconRes: Int, private var callback: MenuCallback?) {
        private val iconView: ImageView
        private val labelView: TextView
        val container: LinearLayout
        
        init {
            container = LinearLayout(context)
            container.orientation = LinearLayout.HORIZONTAL
            // Each row is full width and 48 dp high.
            container.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                intDpToPx(requireContext(), 48)
            )
            container.setPadding(
                intDpToPx(requireContext(), 8),
                intDpToPx(requireContext(), 0),
                intDpToPx(requireContext(), 8),
                intDpToPx(requireContext(), 0)
            )
            // Stacks the icon and label side by side, vertically centered and aligned to the left.
            container.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
            
            val typedValue = TypedValue()
            context.theme.resolveAttribute(R.attr.selectableItemBackground, typedValue, true)
            container.isClickable = true
            // Gives each row the same theme-resolved touch feedback as the header.
            container.setBackgroundResource(typedValue.resourceId)
            
            iconView = ImageView(context)
            iconView.setImageResource(iconRes)
            iconView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            iconView.setPadding(
                intDpToPx(requireContext(), 8),
                intDpToPx(requireContext(), 8),
                intDpToPx(requireContext(), 8),
                intDpToPx(requireContext(), 8)
            )
            // A 48 dp square with 8 dp padding on each side leaves 32 dp for the icon, which
            // CENTER_INSIDE scales down to fit without cropping.
            iconView.layoutParams = LinearLayout.LayoutParams(
                intDpToPx(requireContext(), 48),
                intDpToPx(requireContext(), 48)
            )
            
            when (Utils.usingTheme) {
                // Tints row icons only under theme 42; other themes show the drawable's own
                // colors.
                42 -> iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
            }
            
            labelView = TextView(context)
            labelView.textSize = 16f
            labelView.text = title
            labelView.setPadding(
                intDpToPx(requireContext(), 0),
                intDpToPx(requireContext(), 8),
                intDpToPx(requireContext(), 8),
                intDpToPx(requireContext(), 8)
            )
            
            // Apply theme-specific text color
            when (Utils.usingTheme) {
                // Every theme sets the label color here: one value for theme 42 and another for
                // all the rest.
                42 -> labelView.setTextColor(Color.parseColor("#303030"))
                else -> labelView.setTextColor(Color.parseColor("#949494"))
            }
            
            container.addView(iconView)
            container.addView(labelView)
            
            // Passes the row itself, so the callback can read its id and title to decide what to
            // do.
            container.setOnClickListener {
                callback?.onMenuItemSelected(this)
                dismiss()
            }
        }
    }
}
