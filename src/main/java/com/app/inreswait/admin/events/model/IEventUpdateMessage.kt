/*
 * Distinct integer codes, 0 to 3, for loading, list update, fetch error and sync done.
 */
package com.app.inreswait.admin.events.model

interface IEventUpdateMessage {

    companion object {

        val LOADING_EVENTS = 0
        val EVENT_LIST_UPDATED = 1
        val EVENT_FETCH_ERROR = 2
        val EVENT_SYNC_DONE = 3
    }
}
