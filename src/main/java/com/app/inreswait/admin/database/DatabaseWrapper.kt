/*
 * Opens one SQLite file through SQLiteOpenHelper and offers thin query, update, delete and
 * insert-or-replace calls on its writable handle. The schema is kept in the companion: onCreate
 * runs every CREATE statement, and onUpgrade drops the tables named in TABLES and recreates them.
 * getInstance keeps one helper tied to the current application object and closes it before opening
 * a new one when that object changes.
 */
package com.app.inreswait.admin.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.events.data.EventsContract.EventsEntry
import com.app.inreswait.admin.events.data.EventsContract.GuestEntry
import com.app.inreswait.admin.events.data.EventsContract.OrderItemEntry

/**
 * The app's one SQLite database: the catering order cache and history with their items, and the
 * events tables of EventsContract. Each table's key makes insertorreplace replace the row of the
 * same order / item / event instead of adding a second one.
 */
class DatabaseWrapper private constructor(private val appContext: Context) :
    SQLiteOpenHelper(appContext, DB_NAME, null, DB_VERSION) {

    /**
     * SQLiteOpenHelper calls this only when the file has no schema yet, on the first
     * writableDatabase access.
     */
    override fun onCreate(db: SQLiteDatabase) {
        for (sql in CREATE_TABLES) db.execSQL(sql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Everything here is a cache of the server, so an upgrade starts empty.
        for (table in TABLES) db.execSQL("DROP TABLE IF EXISTS $table")
        // Recreating runs every CREATE statement again, which fails with "table already exists"
        // for any table that TABLES leaves out, so both arrays must name the same tables.
        onCreate(db)
    }

    /**
     * Reads also go through writableDatabase, so whichever method is called first opens the file
     * and creates or upgrades it if needed. groupBy and having are always null, and the caller
     * must close the returned cursor.
     */
    fun query(table: String, columns: Array<String>?, selection: String?, args: Array<String>?,
              orderBy: String?): Cursor? =
        writableDatabase.query(table, columns, selection, args, null, null, orderBy)

    fun update(table: String, values: ContentValues, where: String?, args: Array<String>?): Int =
        writableDatabase.update(table, values, where, args)

    fun delete(table: String, where: String?, args: Array<String>?): Int =
        writableDatabase.delete(table, where, args)

    /**
     * CONFLICT_REPLACE deletes any row that clashes on a PRIMARY KEY or UNIQUE constraint and
     * inserts the new one, so columns missing from values become NULL or their default instead of
     * keeping old data. Returns the new rowid, or -1 on error.
     */
    fun insertorreplace(table: String, nullHack: String?, values: ContentValues): Long =
        writableDatabase.insertWithOnConflict(table, nullHack, values, SQLiteDatabase.CONFLICT_REPLACE)

    companion object {
        private const val DB_NAME = "inresto.db"
        // Raising this runs onUpgrade on existing installs, which empties every table.
        private const val DB_VERSION = 1

        // Columns shared by orderList and orderHistoryList; CateringController reads and writes them by name.
        private const val ORDER_COLUMNS = "vLocalOrderID TEXT PRIMARY KEY, vID TEXT, vOrderID TEXT, " +
            "vUserId TEXT, vUserName TEXT, vUserEmail TEXT, vPhonenumber TEXT, iStatus INTEGER, " +
            "iOldStatus INTEGER, iSynced INTEGER, iCost REAL, iPaymentType INTEGER, iDeliveryCost REAL, " +
            "iPackagingCost REAL, vAddressId TEXT, iSource INTEGER, iEstTime INTEGER, iCancelReason INTEGER, " +
            "iOrderType INTEGER, iOrderedTime INTEGER, iAcceptedTime INTEGER, iDispatchedTime INTEGER, " +
            "iDeliveredTime INTEGER, iCancelledTime INTEGER, iModifiedTime INTEGER, orderForLaterTime INTEGER, " +
            "vTakenBy TEXT, vComments TEXT, iPrepaidBill REAL, vDriverName TEXT, vDriverPhno TEXT, " +
            "vDeliveryID TEXT, vTrackingLink TEXT, iBillPndg INTEGER, iState INTEGER, iVendor INTEGER, " +
            "iETP INTEGER, vServiceable TEXT, outletName TEXT"
        // Item rows are unique per (vLocalOrderID, vID). Storing the same menu item twice for one
        // order replaces the first row instead of summing, so two rows of quantity 1 end as one
        // row of quantity 1.
        private const val ITEM_COLUMNS = "vLocalOrderID TEXT, vID TEXT, vTitle TEXT, iCost REAL, " +
            "iQuantity INTEGER, is_catering INTEGER, iSynced INTEGER, vPosId TEXT, vPosSId TEXT, " +
            "vPosUOM TEXT, UNIQUE (vLocalOrderID, vID)"

        // The events tables take their table and column names from EventsContract, so renaming a
        // constant there changes the schema, and existing files only pick that change up through
        // an upgrade.
        private val CREATE_TABLES = arrayOf(
            "CREATE TABLE orderList ($ORDER_COLUMNS)",
            "CREATE TABLE orderHistoryList ($ORDER_COLUMNS)",
            "CREATE TABLE orderedItemList ($ITEM_COLUMNS)",
            "CREATE TABLE orderedHistoryItemList ($ITEM_COLUMNS)",
            "CREATE TABLE orderTaxes (vLocalOrderID TEXT, vName TEXT, iAmount REAL, iPercent REAL, " +
                "UNIQUE (vLocalOrderID, vName))",
            "CREATE TABLE menuAddOns (vLocalOrderID TEXT, vMenuId TEXT, vItemId TEXT, vMenuitem TEXT, " +
                "iQuantity INTEGER, iCost REAL, pos_itemId TEXT, is_catering INTEGER, " +
                "UNIQUE (vLocalOrderID, vMenuId, vItemId))",
            "CREATE TABLE menuCustomizations (vLocalOrderID TEXT, vMenuId TEXT, vItemId TEXT, " +
                "vMenuitem TEXT, bMandatory INTEGER, iSelect INTEGER, is_catering INTEGER, " +
                "UNIQUE (vLocalOrderID, vMenuId, vItemId))",
            "CREATE TABLE custItems (vLocalOrderID TEXT, vMenuId TEXT, vCustId TEXT, vItemId TEXT, " +
                "vMenuitem TEXT, iQuantity INTEGER, iCost REAL, is_catering INTEGER, " +
                "UNIQUE (vLocalOrderID, vMenuId, vCustId, vItemId))",
            "CREATE TABLE deliveryAddress (vLocalOrderID TEXT PRIMARY KEY, vID TEXT, vFlatNo TEXT, " +
                "vStreet TEXT, vLandmark TEXT, vCity TEXT, vPincode TEXT, iIsLiveOrder INTEGER, " +
                "is_catering INTEGER)",
            "CREATE TABLE ${EventsEntry.TABLE_NAME} (${EventsEntry._ID} TEXT PRIMARY KEY, " +
                "${EventsEntry.NAME} TEXT, ${EventsEntry.STATUS} INTEGER, ${EventsEntry.DATE} INTEGER, " +
                "${EventsEntry.START_TIME} TEXT, ${EventsEntry.END_TIME} TEXT, ${EventsEntry.VENUE} TEXT, " +
                "${EventsEntry.DESCRIPTION} TEXT, ${EventsEntry.MANAGER_NAME} TEXT, " +
                "${EventsEntry.MANAGER_PHONE_NUM} TEXT, ${EventsEntry.MANAGER_EMAIL} TEXT, " +
                "${EventsEntry.SYNCED} INTEGER)",
            "CREATE TABLE ${GuestEntry.TABLE_NAME} (${GuestEntry._ID} TEXT PRIMARY KEY, " +
                "${GuestEntry.EVENT_ID} TEXT, ${GuestEntry.NAME} TEXT, ${GuestEntry.PHONE_NUMBER} TEXT, " +
                "${GuestEntry.EMAIL} TEXT, ${GuestEntry.GUEST_COUNT} INTEGER, " +
                "${GuestEntry.CONFIRMED_COUNT} INTEGER, ${GuestEntry.RSRV_STATUS} INTEGER, " +
                "${GuestEntry.TYPE} INTEGER, ${GuestEntry._VID} INTEGER, ${GuestEntry.AUTO_CONFIRMED} INTEGER, " +
                "${GuestEntry.ARRIVAL_TIME} INTEGER, ${GuestEntry.MODIFIED_TIME} INTEGER, " +
                "${GuestEntry.PREPAID_BILL} REAL, ${GuestEntry.IMPORTED} INTEGER, ${GuestEntry.TYSENT} INTEGER, " +
                "${GuestEntry.TABLE} TEXT, ${GuestEntry.TABLE_ID} INTEGER, ${GuestEntry.SEATED_TIME} INTEGER, " +
                "${GuestEntry.RESERVED_TIME} INTEGER, ${GuestEntry.REGISTERED_TIME} INTEGER, " +
                "${GuestEntry.EMAIL_SUBSCRIPTION} INTEGER, ${GuestEntry.INVITED} INTEGER, " +
                "${GuestEntry.SYNCED} INTEGER)",
            "CREATE TABLE ${OrderItemEntry.TABLE_NAME} (${OrderItemEntry._ID} TEXT PRIMARY KEY, " +
                "${OrderItemEntry.GUEST_ID} TEXT, ${OrderItemEntry.MENU_ID} TEXT, " +
                "${OrderItemEntry.QUANTITY} INTEGER, ${OrderItemEntry.COST} REAL)")

        private val TABLES = arrayOf("orderList", "orderHistoryList", "orderedItemList",
            "orderedHistoryItemList", "orderTaxes", "menuAddOns", "menuCustomizations", "custItems",
            "deliveryAddress", EventsEntry.TABLE_NAME, GuestEntry.TABLE_NAME, OrderItemEntry.TABLE_NAME)

        // Read and written only inside the @Synchronized getInstance.
        private var sInstance: DatabaseWrapper? = null

        /**
         * The one instance, opened on the current application: a new application (a fresh
         * process, or a new Robolectric test) gets a new instance on its own database file, even
         * where a caller still holds the context of an older one.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): DatabaseWrapper {
            val app: Context = InRestoWaitApplication.getInstance()
            val current = sInstance
            // Identity (===) of the application object decides reuse. The same application gets
            // the cached helper back; a different one closes the old helper so its connection is
            // not left open.
            if (current != null && current.appContext === app) return current
            current?.close()
            return DatabaseWrapper(app).also { sInstance = it }
        }
    }
}
