package com.huawei.hadoop.fm.monitor;

/**
 * Unchecked, so it can escape from getProperitiesInfos through init and getInstance without any
 * throws clause.
 */
public class MonitorRuntimeException extends RuntimeException {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 6081640191329046331L;

    /**
     * Constructs a new remote exception with the specified detail message. The cause is not initialized, and
     * may subsequently be initialized by a call to initCause.
     *
     * @param message the detail message
     */
    public MonitorRuntimeException(final String message) {
        super(message);
    }

    /**
     * Constructs a new remote exception with the specified detail message and cause.
     * <p/>
     * Note that the detail message associated with cause is not automatically incorporated into this
     * remote exception's detail message.
     *
     * @param message the detail message (which is saved for later retrieval by the getMessage() method)
     * @param cause   the cause (which is saved for later retrieval by the getCause() method).
     *                (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public MonitorRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
