/*
 * Stores the chosen restaurant id and asks the base Interactor to fetch that restaurant's config.
 * When the fetch reports success, it opens the master screen and finishes the calling activity.
 */
package com.app.inreswait.admin.login

import android.app.Activity

import com.app.inreswait.admin.baseriblet.Interactor
import com.app.inreswait.admin.baseriblet.Router
import com.app.inreswait.admin.common.RestaurantPrefrence

/** Makes a restaurant the chosen one and opens the tab screen once its config is fetched. */
class RestaurantConfigInteractor(private val activity: Activity, private val router: Router = Router()) :
    Interactor<Router>(router) {

    override fun getRouter(): Router = router

    fun openRestaurant(restId: String) {
        RestaurantPrefrence(activity).restId = restId
        fetchRestaurantConfig(activity)
    }

    override fun onFetchPreferenceResponse(value: Boolean) {
        // A false result leaves the current screen open.
        if (value) {
            router.showMasterActivity(activity)
            activity.finish()
        }
    }
}
