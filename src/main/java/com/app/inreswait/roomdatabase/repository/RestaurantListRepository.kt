/*
 * Wraps the restaurant DAO: saving replaces the whole stored list, and reading returns every row.
 */
package com.app.inreswait.roomdatabase.repository

import android.content.Context

import com.app.inreswait.roomdatabase.RestaurantDatabase
import com.inresto.feedback.database.roomentity.Restaurant

/** The account's restaurants, stored through Room. Call off the main thread. */
class RestaurantListRepository(context: Context) {

    private val dao = RestaurantDatabase.getInstance(context).restaurantDao()

    /** Replaces the stored list with the given one and returns what is stored now. */
    fun saveRestaurantList(restaurants: List<Restaurant>): List<Restaurant> {
        dao.replaceAll(restaurants)
        // This reads back from the table rather than returning the argument. Because inserts
        // replace on conflict, a list with repeated ids comes back with one row per id.
        return dao.getAll()
    }

    fun getRestaurantList(): List<Restaurant> = dao.getAll()
}
