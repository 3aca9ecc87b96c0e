/*
 * Base of the app's screens: a main-thread coroutine scope cancelled in onDestroy, and a status
 * bar tint taken from the stored action bar colour.
 */
package com.app.inreswait.admin.common

import android.graphics.Color

import androidx.appcompat.app.AppCompatActivity

import com.app.inreswait.admin.InRestoWaitApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Base of the app's screens: a coroutine scope on the main thread that lives as long as the screen.
 */
open class ReserveActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    /**
     * Tints the status bar with the restaurant's action bar colour, once the config has given one.
     */
    fun setStatusBarColor() {
        val color = InRestoWaitApplication.getInstance()
            .getSharedPreferenceItem(InRestaurantCommonResultData.GUEST_PREF_ACTION_BAR_COLOR)
        if (color.isNotEmpty()) {
            // Color.parseColor accepts forms such as "#1E88E5" and throws IllegalArgumentException
            // for text it cannot read.
            window.statusBarColor = Color.parseColor(color)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine launched in this screen's scope, so none resumes after the
        // screen is gone.
        cancel()
    }
}
