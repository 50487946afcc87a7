/* Small replacement for keqiang Table (com.keqiang.table, not served): the table as a cell draw
 * sees it. */
package com.keqiang.table.interfaces;

import com.keqiang.table.TableConfig;
import com.keqiang.table.model.CellContent;
import com.keqiang.table.model.TableData;

public interface TableHost<T extends CellContent> {

    TableConfig getTableConfig();

    TableData<T> getTableData();
}
