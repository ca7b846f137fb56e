package com.omm.extern.pms;

/**
 * Stand-in for the performance service's (PMS, not part of this project) answer: an error code
 * (0 success) and the answer object.
 */
public class Result {
    private final int errorCode;

    private final Object object;

    public Result(int errorCode, Object object) {
        this.errorCode = errorCode;
        this.object = object;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getObject() {
        return object;
    }
}
