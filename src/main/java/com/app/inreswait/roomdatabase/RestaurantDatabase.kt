/*
 * A Room database holding only the restaurant table, reached through one process-wide instance.
 */
package com.app.inreswait.roomdatabase

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.app.inreswait.roomdatabase.dao.RestaurantDao
import com.inresto.feedback.database.roomentity.Restaurant

@Database(entities = [Restaurant::class], version = 1, exportSchema = false)
abstract class RestaurantDatabase : RoomDatabase() {

    abstract fun restaurantDao(): RestaurantDao

    companion object {
        @Volatile
        private var sInstance: RestaurantDatabase? = null

        fun getInstance(context: Context): RestaurantDatabase =
            sInstance ?: synchronized(this) {
                // Using applicationContext keeps the singleton from holding on to an activity.
                sInstance ?: Room.databaseBuilder(context.applicationContext, RestaurantDatabase::class.java,
                    "restaurants.db").build().also { sInstance = it }
            }
    }
}
