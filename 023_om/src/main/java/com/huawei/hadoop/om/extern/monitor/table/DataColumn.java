/*
 * Bean describing one report column; MetaData keeps these in the order of DataRow values. All four
 * fields, including dataType (STRING or LONG), stay null until set through the setters.
 */
package com.huawei.hadoop.om.extern.monitor.table;

/**
 * A report column: name, type, description and unit.
 */
public class DataColumn {
    private String name;

    private DataType dataType;

    private String description;

    private String unit;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
