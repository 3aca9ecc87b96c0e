/*
 * Shows the delivery order form screen and swaps the default action bar for a custom one with a
 * centred title and a background colour taken from a stored preference. Creation runs in a fixed
 * order: status bar colour, marking the UI as in the foreground, loading the layout, then building
 * the action bar.
 */
package com.app.inreswait.admin.delivery

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.common.InRestaurantCommonResultData
import com.app.inreswait.admin.common.ReserveActivity
import com.app.inrestowait.R

class DeliverOrderBuilderActivity : ReserveActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor()
        val app = InRestoWaitApplication.getInstance()
        app.setUiInForeground(true)
        setContentView(R.layout.delivery_order_form)

        createActionBar()
    }

    /**
     * Does nothing when the activity has no support action bar. Color.parseColor throws
     * IllegalArgumentException if the stored preference is not a colour string it accepts.
     */
    protected fun createActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            val application = InRestoWaitApplication.getInstance()
            actionBar.setDisplayShowHomeEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(false)
            val actionbarLayout = layoutInflater.inflate(R.layout.rlwl_actionbar, null)
            actionBar.customView = actionbarLayout
            actionBar.setDisplayShowCustomEnabled(true)
            actionBar.setBackgroundDrawable(ColorDrawable(Color.parseColor(application.getSharedPreferenceItem(InRestaurantCommonResultData.GUEST_PREF_ACTION_BAR_COLOR))))
            val tv = actionBar.customView?.findViewById<View>(R.id.textView1) as TextView
            tv.gravity = Gravity.CENTER
            // The cast requires textView1 to sit in a RelativeLayout, and assigning the params
            // back applies the centring rule.
            val params = tv.layoutParams as RelativeLayout.LayoutParams
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            tv.layoutParams = params
        }
    }
}
