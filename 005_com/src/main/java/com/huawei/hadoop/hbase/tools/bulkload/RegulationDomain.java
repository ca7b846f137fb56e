/*
 * Plain mutable bean describing one import rule; RowkeyHandlerInterface implementations receive it
 * along with each line's column values. Setters keep the given arrays by reference and getters
 * return them without copying or checking. Every holder therefore shares, and can change, the same
 * arrays. The badlines and rowkey fields hold compiled nutz El expressions.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import org.nutz.el.El;

/**
 * The rules of one /configuration/import element: column positions and types, composite columns,
 * and the bad-line and rowkey expressions with the columns they read.
 */
public class RegulationDomain {
    private String id;
    /**
     * Because it is boxed, it stays null until set, and unboxing it before setColumnsNum is called
     * throws NullPointerException.
     */
    private Integer columnsNum;
    private Integer[] columnIndex;
    private ColumnTypeEnum[] columnType;
    /**
     * One Integer[] per composite column; each row has the shape of the index argument of
     * CompositeHandlerInterface.getCompositeColsBytes.
     */
    private Integer[][] compositeColumnIndex;
    private CompositeHandlerInterface[] compositeColumnHandler;
    /**
     * This is a primitive, so it stays false until setHasBadlines is called, whatever badlines
     * holds.
     */
    private boolean hasBadlines;
    private El badlines;
    private Integer[] badlinesIndex;
    private ColumnTypeEnum[] badlinesType;
    private String[] badlinesReplacer;
    /**
     * The compiled rowkey expression; the rowkey arrays beside it are stored and returned
     * independently, so the code that fills them must keep their lengths consistent.
     */
    private El rowkey;
    private Integer[] rowkeyIndex;
    private ColumnTypeEnum[] rowkeyType;
    private String[] rowkeyReplacer;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Integer getColumnsNum() { return columnsNum; }
    public void setColumnsNum(Integer columnsNum) { this.columnsNum = columnsNum; }
    public Integer[] getColumnIndex() { return columnIndex; }
    public void setColumnIndex(Integer[] columnIndex) { this.columnIndex = columnIndex; }
    public ColumnTypeEnum[] getColumnType() { return columnType; }
    public void setColumnType(ColumnTypeEnum[] columnType) { this.columnType = columnType; }
    public Integer[][] getCompositeColumnIndex() { return compositeColumnIndex; }
    public void setCompositeColumnIndex(Integer[][] compositeColumnIndex) { this.compositeColumnIndex = compositeColumnIndex; }
    public CompositeHandlerInterface[] getCompositeColumnHandler() { return compositeColumnHandler; }
    public void setCompositeColumnHandler(CompositeHandlerInterface[] handler) { this.compositeColumnHandler = handler; }
    public boolean isHasBadlines() { return hasBadlines; }
    public void setHasBadlines(boolean hasBadlines) { this.hasBadlines = hasBadlines; }
    public El getBadlines() { return badlines; }
    public void setBadlines(El badlines) { this.badlines = badlines; }
    public Integer[] getBadlinesIndex() { return badlinesIndex; }
    public void setBadlinesIndex(Integer[] badlinesIndex) { this.badlinesIndex = badlinesIndex; }
    public ColumnTypeEnum[] getBadlinesType() { return badlinesType; }
    public void setBadlinesType(ColumnTypeEnum[] badlinesType) { this.badlinesType = badlinesType; }
    public String[] getBadlinesReplacer() { return badlinesReplacer; }
    public void setBadlinesReplacer(String[] badlinesReplacer) { this.badlinesReplacer = badlinesReplacer; }
    public El getRowkey() { return rowkey; }
    public void setRowkey(El rowkey) { this.rowkey = rowkey; }
    public Integer[] getRowkeyIndex() { return rowkeyIndex; }
    public void setRowkeyIndex(Integer[] rowkeyIndex) { this.rowkeyIndex = rowkeyIndex; }
    public ColumnTypeEnum[] getRowkeyType() { return rowkeyType; }
    public void setRowkeyType(ColumnTypeEnum[] rowkeyType) { this.rowkeyType = rowkeyType; }
    public String[] getRowkeyReplacer() { return rowkeyReplacer; }
    public void setRowkeyReplacer(String[] rowkeyReplacer) { this.rowkeyReplacer = rowkeyReplacer; }
}
