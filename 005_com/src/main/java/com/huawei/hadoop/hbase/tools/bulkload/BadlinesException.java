package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Thrown when a line can't be turned into a row; the mapper then treats it as a bad line.
 */
public class BadlinesException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BadlinesException(String message) {
        super(message);
    }
}
