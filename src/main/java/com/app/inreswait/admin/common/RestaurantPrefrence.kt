/*
 * A typed view of the same preferences file the application uses. Each property reads on access,
 * and each setter writes with apply(). Missing strings read as "" and missing flags as false.
 */
package com.app.inreswait.admin.common

import android.content.Context
import android.content.SharedPreferences

import com.app.inreswait.admin.InRestoWaitApplication

/**
 * The restaurant chosen at login, kept in the application's preferences.
 */
class RestaurantPrefrence(context: Context) {

    /**
     * Opens the file named InRestoWaitApplication.PREFERENCES, so these values and the
     * application's items live together.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(InRestoWaitApplication.PREFERENCES, Context.MODE_PRIVATE)

    /** The outlet that the migration status names. */
    val masterRestId: String
        get() = preferences.getString(MASTER_REST_ID, "") ?: ""

    fun setMasterRestId(id: String) {
        preferences.edit().putString(MASTER_REST_ID, id).apply()
    }

    /** The restaurant whose data the app shows; the same value InRestoWaitApplication.getResid() reads. */
    var restId: String
        get() = preferences.getString(InRestaurantCommonResultData.GUEST_PREF_RESID, "") ?: ""
        set(value) = preferences.edit().putString(InRestaurantCommonResultData.GUEST_PREF_RESID, value).apply()

    /**
     * False until set, so an unset account counts as single-restaurant.
     */
    var isMultiRestaurant: Boolean
        get() = preferences.getBoolean(MULTI_RESTAURANT, false)
        set(value) = preferences.edit().putBoolean(MULTI_RESTAURANT, value).apply()

    var companyGroupId: String
        get() = preferences.getString(COMPANY_GROUP_ID, "") ?: ""
        set(value) = preferences.edit().putString(COMPANY_GROUP_ID, value).apply()

    companion object {
        private const val MASTER_REST_ID = "masterRestId"
        private const val MULTI_RESTAURANT = "isMultiRestaurant"
        private const val COMPANY_GROUP_ID = "companyGroupId"
    }
}
