/*
 * Builds the restaurant's tab screen. A catering fragment is always added, plus whatever
 * EventsController.addView appends when events are enabled. The fragment list and the two tab
 * views share an index, so tab i shows fragment i, and a tab with no fragment is hidden. Search
 * text from the menu and results from the guest details screen both go to the events controller
 * rather than to a fragment directly.
 */
package com.app.inreswait.admin.tab

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment

import com.app.inrestowait.R
import com.app.inreswait.admin.catering.view.CateringFragment
import com.app.inreswait.admin.common.InRestoWaitConstants
import com.app.inreswait.admin.common.ReserveActivity
import com.app.inreswait.admin.delivery.DeliverOrderBuilderActivity
import com.app.inreswait.admin.events.controller.EventsController

/**
 * The restaurant's main screen: a catering tab and, when the config enables it, an events tab.
 * All tab fragments are added once; a tab tap shows its fragment and hides the others.
 */
class InRestoWaitTabActivity : ReserveActivity() {

    private val fragments = ArrayList<Fragment>()
    /**
     * The order is fixed: catering first, events second, matching the fragment indices.
     */
    private lateinit var tabs: List<TextView>

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved fragments are not restored: the events fragment must be the one that
        // EventsController.addView makes, so every creation builds the tabs afresh.
        super.onCreate(null)
        setContentView(R.layout.activity_tab)
        setTitle(R.string.app_name)
        fragments.add(CateringFragment())
        if (EventsController.isEnabled)
            // The list itself is passed in so addView can add to it; the tab and search setup
            // below then reads its size.
            EventsController.instance.addView(fragments)
        tabs = listOf(findViewById(R.id.tab_catering), findViewById(R.id.tab_events))
        val transaction = supportFragmentManager.beginTransaction()
        fragments.forEachIndexed { i, fragment ->
            transaction.add(R.id.tab_container, fragment)
            // Every fragment is added now and only hidden, so switching tabs keeps each fragment's
            // view and state instead of recreating them.
            if (i > 0) transaction.hide(fragment)
        }
        transaction.commit()
        // With events disabled only one fragment exists, so the events tab is gone and only
        // catering can be reached.
        tabs.forEachIndexed { i, tab ->
            tab.visibility = if (i < fragments.size) View.VISIBLE else View.GONE
            tab.setOnClickListener { showTab(i) }
        }
        // The first tab starts marked, matching the one fragment left visible.
        markTab(0)
    }

    private fun showTab(index: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        // Each switch sets every fragment's visibility, so the result does not depend on which tab
        // was shown before.
        fragments.forEachIndexed { i, fragment ->
            if (i == index) transaction.show(fragment) else transaction.hide(fragment)
        }
        transaction.commit()
        markTab(index)
    }

    private fun markTab(index: Int) {
        // Selected state and bold type both mark the current tab, and every other tab is reset, so
        // exactly one tab is marked.
        tabs.forEachIndexed { i, tab ->
            tab.isSelected = i == index
            tab.setTypeface(null, if (i == index) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_tab, menu)
        val searchItem = menu.findItem(R.id.action_search)
        // The search filters the events list, so it is offered only with the events tab.
        searchItem.isVisible = fragments.size > 1
        val searchView = searchItem.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Both a submit and each keystroke filter, so the results follow the typing.
                search(query)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                search(newText)
                return true
            }
        })
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

            // Collapsing the search view ends the search even if the text listener never received
            // an empty query.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                EventsController.instance.stopSearch()
                return true
            }
        })
        return true
    }

    // Clearing the text (the close button, or a collapse after its listener) ends the search.
    private fun search(query: String?) {
        if (query.isNullOrEmpty())
            EventsController.instance.stopSearch()
        else
            EventsController.instance.search(query)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_delivery_order) {
            startActivity(Intent(this, DeliverOrderBuilderActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A guest's status may have changed on the event details screen.
        if (requestCode == InRestoWaitConstants.REQUEST_CODE_UPDATE_GUEST_LIST)
            EventsController.instance.fetchEventListFromDBAsync()
    }
}
