package com.huawei.hadoop.om.common.exceptions;

/**
 * An operation (extract, compress, patch handling) failed.
 */
public class OperationFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public OperationFailedException(String message) {
        super(message);
    }
}
