/*
 * Shared UI helpers for screens: an OK-only alert, toggling the progressBar overlay, and hiding
 * the keyboard on touches outside fields.
 */
package com.app.inreswait.admin.baseriblet

import android.app.Activity
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.app.inreswait.admin.keyboard.KeyboardUtils
import com.app.inrestowait.R

open class BaseView {

    /** An alert with an OK button; icon is a drawable resource, or 0 for none. */
    fun showAlertDialog(activity: Activity, title: String, message: String, icon: Int) {
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
        if (icon != 0) builder.setIcon(icon)
        builder.show()
    }

    /** Shows or hides the screen's progressBar overlay. */
    fun showProgress(activity: Activity, show: Boolean) {
        // Screens whose layout has no progressBar are left unchanged.
        activity.findViewById<View>(R.id.progressBar)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** A touch on the view itself, outside its fields, hides the keyboard. */
    fun onTouchOutside(view: View) {
        view.setOnTouchListener { v, _ ->
            KeyboardUtils().hideKeyBoard(v)
            // Returning false leaves the touch unconsumed, so the view's normal touch handling
            // still runs after the keyboard is hidden.
            false
        }
    }
}
