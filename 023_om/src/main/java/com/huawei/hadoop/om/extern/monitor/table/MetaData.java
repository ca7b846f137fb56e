package com.huawei.hadoop.om.extern.monitor.table;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a report table, in row value order.
 */
public class MetaData {
    private final List<DataColumn> columns = new ArrayList<DataColumn>();

    public void addColumn(DataColumn column) {
        columns.add(column);
    }

    public List<DataColumn> getColumns() {
        return columns;
    }
}
