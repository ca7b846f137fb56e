package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Wrong input given by the user; its message is shown with the usage.
 */
public class UsageException extends Exception {
    private static final long serialVersionUID = 1L;

    public UsageException(String message) {
        super(message);
    }
}
