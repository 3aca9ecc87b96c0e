package com.app.inreswait.admin.table.view

/** A restaurant table, as the POS reports it. */
class Table
