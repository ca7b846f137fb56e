/*
 * Lets bulk-load code fail without declaring checked exceptions.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Unchecked failure of the bulk-load tools.
 */
public class BulkloadRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BulkloadRuntimeException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause so that its stack trace is reported too.
     */
    public BulkloadRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
