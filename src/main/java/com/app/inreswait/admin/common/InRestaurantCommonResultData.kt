/*
 * Shared key names let every class read the same preferences; CUSTOMER_MIGRATION is read as a
 * boolean.
 */
package com.app.inreswait.admin.common

/**
 * Keys of the values kept in the application's preferences.
 */
object InRestaurantCommonResultData {
    const val GUEST_PREF_RESID = "restId"
    const val GUEST_PREF_ACTION_BAR_COLOR = "actionBarColor"
    const val USERNAME = "username"
    const val CUSTOMER_MIGRATION = "customerMigration"
    const val ENABLED_TABS = "enabledTabs"
}
