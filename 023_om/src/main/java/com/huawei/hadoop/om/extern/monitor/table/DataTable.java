/*
 * Report table returned by IMonitorCollectReportAdapter.collect: a MetaData of columns plus rows
 * whose values follow that column order.
 */
package com.huawei.hadoop.om.extern.monitor.table;

import java.util.ArrayList;
import java.util.List;

/**
 * A report table: its columns and rows.
 */
public class DataTable {
    private MetaData metaData;

    private List<DataRow> rows;

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    public List<DataRow> getRows() {
        return rows;
    }

    public void setRows(List<DataRow> rows) {
        this.rows = rows;
    }

    /**
     * Creates the row list on first use, so rows stays null, and getRows returns null, until a row
     * is added or set.
     */
    public void addRow(DataRow row) {
        if (rows == null) {
            rows = new ArrayList<DataRow>();
        }
        rows.add(row);
    }
}
