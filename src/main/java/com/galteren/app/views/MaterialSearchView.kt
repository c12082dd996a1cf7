/*
 * Builds a hidden search bar in code: a back label, a single-line query field and a clear label in
 * one horizontal row that fills this frame. Each edit to the field goes straight to the query
 * listener. The search action or the enter key submits the text, and the keyboard hides if the
 * listener returns true. showSearch makes the bar visible and focuses the field. closeSearch hides
 * and empties the bar only while closing is allowed, but calls the close listener either way.
 */
package com.galteren.app.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A search bar laid over a toolbar: a back button, the query field and a clear button. Submitting
 * the query (IME action or enter) goes to the query listener; back hides the bar when it may be
 * closed and tells the close listener.
 */
class MaterialSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class SearchMode { Basic }

    interface OnQueryTextListener {
        fun onQueryTextSubmit(query: String?): Boolean
        fun onQueryTextChange(newText: String?): Boolean
    }

    fun interface CloseSearchListener {
        fun onCloseSearch()
    }

    private val backButton = TextView(context)
    private val queryField = EditText(context)
    private val clearButton = TextView(context)
    private var searchMode = SearchMode.Basic
    private var queryListener: OnQueryTextListener? = null
    /**
     * Read by closeSearch: while it is false, back taps leave the bar open and its text in place,
     * but closeListener is still called.
     */
    private var canCloseSearch = true
    private var closeListener: CloseSearchListener? = null

    init {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        backButton.text = "返回"
        clearButton.text = "清除"
        for (button in arrayOf(backButton, clearButton)) {
            button.setPadding(24, 0, 24, 0)
            button.gravity = Gravity.CENTER
        }
        queryField.isSingleLine = true
        queryField.imeOptions = EditorInfo.IME_ACTION_SEARCH
        row.addView(backButton, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        // A width of zero with weight 1 gives the field whatever width the two labels leave.
        row.addView(queryField, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(clearButton, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The bar starts hidden, so isSearchOpen is false until showSearch runs.
        visibility = View.GONE

        backButton.setOnClickListener { closeSearch() }
        clearButton.setOnClickListener { queryField.setText("") }
        // An enter key event that is not ACTION_DOWN is consumed without submitting, so one enter
        // press submits once, on its down event. Otherwise the search action or an enter down
        // submits. Any other action returns false and is left to the field's default handling.
        queryField.setOnEditorActionListener { _, actionId, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action != KeyEvent.ACTION_DOWN) {
                true
            } else if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                submitQuery()
                true
            } else false
        }
        queryField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // This runs for every change, including the setText("") from the clear button and from
            // closeSearch, so the listener also sees the emptied text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                queryListener?.onQueryTextChange(s?.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    fun setSearchMode(mode: SearchMode) {
        searchMode = mode
    }

    fun setHint(hint: CharSequence?) {
        queryField.hint = hint
    }

    fun setOnQueryTextListener(listener: OnQueryTextListener?) {
        queryListener = listener
    }

    fun setCanCloseSearch(canClose: Boolean, listener: CloseSearchListener?) {
        canCloseSearch = canClose
        closeListener = listener
    }

    val isSearchOpen: Boolean
        get() = visibility == View.VISIBLE

    /** Shows the bar and focuses the query field; animate fades it in. */
    fun showSearch(animate: Boolean) {
        visibility = View.VISIBLE
        if (animate) {
            // Starting from alpha 0 makes the 200 ms animation a fade-in. Without animate, alpha
            // is not touched.
            alpha = 0f
            animate().alpha(1f).setDuration(200L).start()
        }
        queryField.requestFocus()
    }

    fun closeSearch() {
        // When closing is not allowed, nothing is hidden, cleared or dismissed, yet the close
        // listener below still runs and can react to the refused close.
        if (canCloseSearch) {
            visibility = View.GONE
            queryField.setText("")
            hideKeyboard()
        }
        closeListener?.onCloseSearch()
    }

    private fun submitQuery() {
        val query = queryField.text?.toString()
        // The keyboard hides only when the listener reports it handled the query. With no
        // listener, or a false return, it stays up.
        if (queryListener?.onQueryTextSubmit(query) == true) hideKeyboard()
    }

    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(queryField.windowToken, 0)
    }
}
