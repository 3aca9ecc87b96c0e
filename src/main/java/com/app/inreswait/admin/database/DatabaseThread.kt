/*
 * Runs database work off the caller's thread on one single-thread executor, so no two blocks touch
 * the database at once and each block sees the writes of the blocks before it.
 */
package com.app.inreswait.admin.database

import android.util.Log

import java.util.concurrent.Executors

/**
 * The one background thread for database work: blocks run one at a time, in the order given.
 */
object DatabaseThread {
    private val executor = Executors.newSingleThreadExecutor()

    fun execute(block: () -> Unit) {
        executor.execute {
            // A failing block is logged so the blocks queued after it still run.
            try {
                block()
            } catch (e: Exception) {
                Log.e("DatabaseThread", "database task failed", e)
            }
        }
    }
}
