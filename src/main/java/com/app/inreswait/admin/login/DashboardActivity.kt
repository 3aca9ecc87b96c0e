/*
 * Loads the stored restaurants off the main thread, then lists their names. A tap hands the chosen
 * id to RestaurantConfigInteractor, which fetches the config and opens the tab screen.
 */
package com.app.inreswait.admin.login

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.app.inreswait.admin.common.ReserveActivity
import com.app.inreswait.roomdatabase.repository.RestaurantListRepository
import com.app.inrestowait.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lists the account's saved restaurants; a pick opens that restaurant's tab screen. */
class DashboardActivity : ReserveActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        findViewById<TextView>(R.id.list_title).setText(R.string.select_restaurant)
        val interactor = RestaurantConfigInteractor(this)
        launch {
            // Room refuses queries on the main thread, so the read runs on Dispatchers.IO. The
            // view setup after it runs back on the launch context.
            val restaurants = withContext(Dispatchers.IO) {
                RestaurantListRepository(applicationContext).getRestaurantList()
            }
            val list = findViewById<ListView>(R.id.list)
            list.adapter = ArrayAdapter(this@DashboardActivity, android.R.layout.simple_list_item_1,
                restaurants.map { it.name })
            // Positions map straight onto restaurants because the adapter's names keep the list's
            // order.
            list.setOnItemClickListener { _, _, position, _ -> interactor.openRestaurant(restaurants[position]._id) }
        }
    }
}
