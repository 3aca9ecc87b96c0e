/*
 * Callback contract for tables read from the POS, or for a failed read.
 */
package com.app.inreswait.admin.pos;

import com.app.inreswait.admin.table.view.Table;

import java.util.ArrayList;

public interface InrestoPosParser {
    void updateError();

    void updateTableFromPos(ArrayList<Table> tables);
}
