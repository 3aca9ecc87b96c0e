/*
 * A screen's builder assembles and returns its Component.
 */
package com.app.inreswait.admin.baseriblet

/** Wires a screen's router, interactor and view together. */
interface Builder {
    fun build(): Component
}
