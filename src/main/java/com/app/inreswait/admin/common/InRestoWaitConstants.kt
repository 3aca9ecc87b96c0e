/*
 * A shared request code that the calling and called screens must both use.
 */
package com.app.inreswait.admin.common

object InRestoWaitConstants {
    const val REQUEST_CODE_UPDATE_GUEST_LIST = 201
}
