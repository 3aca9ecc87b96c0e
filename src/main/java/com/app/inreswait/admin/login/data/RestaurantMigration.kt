package com.app.inreswait.admin.login.data

/** The outlet and its migration state, as fetchOutletMigrationStatus answers them. */
data class RestaurantMigration(
    val _id: String,
    val companyGroupId: String?,
    val customer_migration: Boolean
)
