package com.huawei.hadoop.hbase.backup.exception;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The failures of several per-table jobs, thrown once after all were tried.
 */
public class MultiBakupException extends IOException {
    private static final long serialVersionUID = 1L;

    private final List<IOException> exceptions = new ArrayList<>();

    public void addException(IOException exception) {
        exceptions.add(exception);
    }

    public List<IOException> getExceptions() {
        return exceptions;
    }

    @Override
    public String getMessage() {
        return exceptions.toString();
    }
}
