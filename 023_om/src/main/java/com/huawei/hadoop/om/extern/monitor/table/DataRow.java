package com.huawei.hadoop.om.extern.monitor.table;

import java.util.Arrays;

/**
 * One row of a report table: its values in column order.
 */
public class DataRow {
    private final Object[] values;

    public DataRow(Object[] values) {
        this.values = values;
    }

    public Object[] getValues() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
