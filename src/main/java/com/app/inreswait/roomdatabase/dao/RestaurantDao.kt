/*
 * Room data access for the restaurant table: read all rows, clear them, insert them, or swap the
 * whole set.
 */
package com.app.inreswait.roomdatabase.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.inresto.feedback.database.roomentity.Restaurant

@Dao
abstract class RestaurantDao {

    @Query("SELECT * FROM restaurant")
    abstract fun getAll(): List<Restaurant>

    @Query("DELETE FROM restaurant")
    abstract fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(restaurants: List<Restaurant>)

    @Transaction
    open fun replaceAll(restaurants: List<Restaurant>) {
        deleteAll()
        insertAll(restaurants)
    }
}
