/*
 * Failure toasts stay long and success toasts short; the resource overload resolves its string
 * first. Callers need a thread with a Looper, normally the main thread.
 */
package com.app.inreswait.admin.common

import android.app.Activity
import android.content.Context
import android.widget.Toast

object ToastHelper {

    @JvmStatic
    fun showFailToast(context: Context, resId: Int) {
        showFailToast(context, context.getString(resId))
    }

    @JvmStatic
    fun showFailToast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun showSuccessToast(activity: Activity, text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }
}
