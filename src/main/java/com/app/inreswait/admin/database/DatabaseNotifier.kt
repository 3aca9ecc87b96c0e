/*
 * Lets screens register for two kinds of database change and delivers each notification as a task
 * posted to the main looper, so callbacks run on the main thread whatever thread calls notify. The
 * list is copy-on-write, so a callback may register or unregister while a notification loops over
 * it.
 */
package com.app.inreswait.admin.database

import android.os.Handler
import android.os.Looper

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells registered observers, on the main looper, that the live catering orders or the order
 * history changed in the database.
 */
class DatabaseNotifier private constructor() {

    interface Observer {
        fun onLiveCateringData() {}
        fun onHistoryNewData() {}
    }

    private val observers = CopyOnWriteArrayList<Observer>()

    fun register(observer: Observer) {
        // Registering the same observer twice keeps a single entry, so it is called once per
        // notification.
        observers.addIfAbsent(observer)
    }

    fun unregister(observer: Observer) {
        observers.remove(observer)
    }

    fun notifyLiveCateringData() {
        Handler(Looper.getMainLooper()).post { observers.forEach { it.onLiveCateringData() } }
    }

    fun notifyHistoryNewData() {
        Handler(Looper.getMainLooper()).post { observers.forEach { it.onHistoryNewData() } }
    }

    companion object {
        private val sInstance by lazy { DatabaseNotifier() }

        @JvmStatic
        fun getInstance(): DatabaseNotifier = sInstance
    }
}
