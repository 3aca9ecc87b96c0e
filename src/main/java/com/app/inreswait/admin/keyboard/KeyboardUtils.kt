/*
 * Hides the soft keyboard for the window that the given view is attached to, using that view's
 * window token.
 */
package com.app.inreswait.admin.keyboard

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

class KeyboardUtils {
    fun hideKeyBoard(view: View) {
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
