/*
 * Pairs a screen's router with its interactor of any router type.
 */
package com.app.inreswait.admin.baseriblet

interface Component {
    val router: Router
    val interactor: Interactor<*>
}
