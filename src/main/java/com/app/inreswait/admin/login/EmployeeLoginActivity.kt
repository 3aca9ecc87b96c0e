/*
 * Reads the employee list, stored in shared preferences as a JSON array string, and shows each
 * name. A tap marks an employee session and sets that employee's role. Once the role is set, a
 * multi-restaurant account goes to the dashboard; any other goes straight to its master restaurant
 * through RestaurantConfigInteractor.
 */
package com.app.inreswait.admin.login

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.baseriblet.Interactor
import com.app.inreswait.admin.common.LoginRole
import com.app.inreswait.admin.common.ReserveActivity
import com.app.inreswait.admin.common.RestaurantPrefrence
import com.app.inreswait.admin.common.manager.SessionManager
import com.app.inrestowait.R

import org.json.JSONArray

/** Lists the outlet's fetched employees; a pick signs that employee in and goes on to the restaurant. */
class EmployeeLoginActivity : ReserveActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        findViewById<TextView>(R.id.list_title).setText(R.string.select_employee)
        val interactor = RestaurantConfigInteractor(this)
        // An empty stored value is read as an empty array, so the list shows no rows instead of
        // the JSON parser throwing.
        val employees = JSONArray(InRestoWaitApplication.getInstance().getSharedPreferenceItem(Interactor.EMPLOYEES).ifEmpty { "[]" })
        val list = findViewById<ListView>(R.id.list)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            (0 until employees.length()).map { employees.getJSONObject(it).optString("name") })
        list.setOnItemClickListener { _, _, position, _ ->
            SessionManager.isEmployeeLoggedIn = true
            LoginRole.setLoginRole(employees.getJSONObject(position).optString("role")) {
                val preference = RestaurantPrefrence(this)
                if (preference.isMultiRestaurant) {
                    interactor.getRouter().showDashboard(this)
                    finish()
                } else {
                    interactor.openRestaurant(preference.masterRestId)
                }
            }
        }
    }
}
