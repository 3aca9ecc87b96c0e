package com.inresto.feedback.database.roomentity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One restaurant of the signed-in account, as the server lists it. */
@Entity(tableName = "restaurant")
data class Restaurant(
    @PrimaryKey val _id: String,
    val name: String?
)
