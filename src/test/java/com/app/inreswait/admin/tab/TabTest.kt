/*
 * Drives the signed-in tab screen under Robolectric: it clicks the delivery order menu item and
 * checks the next started activity's type, centred action bar title and action bar colour. Each
 * activity is taken from the one before through followStartedActivity, so the steps must run in
 * this order.
 */
package com.app.inreswait.admin.tab

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.app.inreswait.admin.StubServers
import com.app.inreswait.admin.delivery.DeliverOrderBuilderActivity
import com.app.inreswait.admin.followStartedActivity
import com.app.inreswait.admin.signIn
import com.app.inrestowait.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Job 14: the tab screen's menu opens the delivery order screen in the restaurant's colour. */
@RunWith(RobolectricTestRunner::class)
class TabTest {
    /**
     * The get target puts the rule on the getter, since JUnit reads rules from public members and
     * Kotlin's backing field is private.
     */
    @get:Rule
    val servers = StubServers()

    @Test
    fun theMenuOpensTheDeliveryOrderScreenWithACentredTitleInTheRestaurantsColour() {
        val tab = followStartedActivity(signIn("one@inresto.test"))
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.tab_events).visibility)
        assertTrue(shadowOf(tab).clickMenuItem(R.id.action_delivery_order))
        val delivery = followStartedActivity(tab) as AppCompatActivity
        assertTrue(delivery is DeliverOrderBuilderActivity)

        val title = delivery.supportActionBar!!.customView.findViewById<TextView>(R.id.textView1)
        assertEquals(Gravity.CENTER, title.gravity)
        assertEquals(RelativeLayout.TRUE, (title.layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.CENTER_IN_PARENT])
        val bar = delivery.findViewById<View>(androidx.appcompat.R.id.action_bar_container)
        // The literal is a Long beyond Int range, and toInt() keeps its bits as the signed ARGB
        // int that ColorDrawable.color returns.
        assertEquals(0xFF3F51B5.toInt(), ReflectionHelpers.getField<ColorDrawable>(bar, "mBackground").color)
    }
}
