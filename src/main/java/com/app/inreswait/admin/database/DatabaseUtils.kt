/*
 * Rebuilds an order from the item tables keyed by vLocalOrderID: each item row's vID selects its
 * add-on and customization rows, and each customization's vItemId selects its chosen items. Every
 * query's cursor is closed by use. Columns are looked up with getColumnIndexOrThrow, so a column
 * missing from a table throws instead of reading as empty.
 */
package com.app.inreswait.admin.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import com.app.inreswait.admin.orders.orderlist.view.AddOn
import com.app.inreswait.admin.orders.orderlist.view.Address
import com.app.inreswait.admin.orders.orderlist.view.CustItem
import com.app.inreswait.admin.orders.orderlist.view.Customization
import com.app.inreswait.admin.orders.orderlist.view.OrderItems

/**
 * Reads an order's items and address back from the tables CateringController writes, and stores
 * delivery addresses. Runs on the caller's thread.
 */
object DatabaseUtils {

    /**
     * The order's items, each with its add-ons and its customizations (with their chosen items).
     */
    fun getOrderedItems(context: Context, localId: String): ArrayList<OrderItems> {
        val items = ArrayList<OrderItems>()
        // Only the live table orderedItemList is read here, not orderedHistoryItemList; a null
        // cursor gives an empty list.
        DatabaseWrapper.getInstance(context).query("orderedItemList", null, "vLocalOrderID = ?", arrayOf(localId), null)?.use { cur ->
            while (cur.moveToNext()) {
                val menuId = cur.string("vID") ?: ""
                // Add-ons and customizations are queried per item row, so an order of 3 items with
                // 2 customizations each runs 1 + 3 + 3 + 6 = 13 queries.
                val item = OrderItems(menuId, cur.string("vTitle"),
                    cur.getDouble(cur.getColumnIndexOrThrow("iCost")),
                    cur.getInt(cur.getColumnIndexOrThrow("iQuantity")), 0,
                    getAddOns(context, localId, menuId), getCustomizations(context, localId, menuId))
                item.setPosId(cur.string("vPosId"))
                item.setIdineSitemId(cur.string("vPosSId"))
                item.setIdineUOM(cur.string("vPosUOM"))
                items.add(item)
            }
        }
        return items
    }

    fun getAddOns(context: Context, localId: String, menuId: String): ArrayList<AddOn> {
        val addOns = ArrayList<AddOn>()
        DatabaseWrapper.getInstance(context).query("menuAddOns", null, "vLocalOrderID = ? AND vMenuId = ?",
            arrayOf(localId, menuId), null)?.use { sub ->
            while (sub.moveToNext()) addOns.add(AddOn().apply {
                mId = sub.string("vItemId")
                name = sub.string("vMenuitem")
                quantity = sub.getInt(sub.getColumnIndexOrThrow("iQuantity"))
                cost = sub.getDouble(sub.getColumnIndexOrThrow("iCost"))
                posId = sub.string("pos_itemId")
            })
        }
        return addOns
    }

    fun getCustomizations(context: Context, localId: String, menuId: String): ArrayList<Customization> {
        val db = DatabaseWrapper.getInstance(context)
        val customizations = ArrayList<Customization>()
        db.query("menuCustomizations", null, "vLocalOrderID = ? AND vMenuId = ?",
            arrayOf(localId, menuId), null)?.use { sub ->
            while (sub.moveToNext()) customizations.add(Customization().apply {
                mId = sub.string("vItemId")
                cust_name = sub.string("vMenuitem")
                // Flags are stored as integers, and only 1 reads as true.
                isMandatory = sub.getInt(sub.getColumnIndexOrThrow("bMandatory")) == 1
                isMultiselect = sub.getInt(sub.getColumnIndexOrThrow("iSelect")) == 1
                // The customization's own vItemId is the vCustId of its chosen items; this nested
                // query runs while the customization cursor is still open on the same wrapper.
                custItems = getCustItems(db, localId, menuId, mId ?: "")
            })
        }
        return customizations
    }

    private fun getCustItems(db: DatabaseWrapper, localId: String, menuId: String, custId: String): ArrayList<CustItem> {
        val custItems = ArrayList<CustItem>()
        db.query("custItems", null, "vLocalOrderID = ? AND vMenuId = ? AND vCustId = ?",
            arrayOf(localId, menuId, custId), null)?.use { cur ->
            while (cur.moveToNext()) custItems.add(CustItem().apply {
                mId = cur.string("vItemId")
                name = cur.string("vMenuitem")
                quantity = cur.getInt(cur.getColumnIndexOrThrow("iQuantity"))
                cost = cur.getDouble(cur.getColumnIndexOrThrow("iCost"))
            })
        }
        return custItems
    }

    /**
     * vLocalOrderID is this table's primary key, so at most one row matches and only the first is
     * read. No row or no cursor gives null.
     */
    fun getAddressFromDB(context: Context, localId: String): Address? {
        DatabaseWrapper.getInstance(context).query("deliveryAddress", null, "vLocalOrderID = ?",
            arrayOf(localId), null)?.use { cur ->
            if (cur.moveToFirst()) return Address().apply {
                _id = cur.string("vID")
                flatNo = cur.string("vFlatNo")
                street = cur.string("vStreet")
                landmark = cur.string("vLandmark")
                city = cur.string("vCity")
                pincode = cur.string("vPincode")
            }
        }
        return null
    }

    /**
     * Stores (or replaces) the order's address; isLiveOrder 1 marks it as belonging to a live
     * order, 0 to a history one.
     */
    fun addAddressToDB(context: Context, address: Address?, localId: String, isLiveOrder: Int, isCatering: Int) {
        // A null address writes nothing and leaves any stored row for the order as it was.
        if (address == null) return
        val cv = ContentValues()
        cv.put("vLocalOrderID", localId)
        cv.put("vID", address._id)
        cv.put("vFlatNo", address.flatNo)
        cv.put("vStreet", address.street)
        cv.put("vLandmark", address.landmark)
        cv.put("vCity", address.city)
        cv.put("vPincode", address.pincode)
        cv.put("iIsLiveOrder", isLiveOrder)
        cv.put("is_catering", isCatering)
        // deliveryAddress is keyed by vLocalOrderID, so storing again for the same order replaces
        // the whole row, including its iIsLiveOrder flag.
        DatabaseWrapper.getInstance(context).insertorreplace("deliveryAddress", null, cv)
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a column the query did not return.
     */
    private fun Cursor.string(column: String): String? = getString(getColumnIndexOrThrow(column))
}
