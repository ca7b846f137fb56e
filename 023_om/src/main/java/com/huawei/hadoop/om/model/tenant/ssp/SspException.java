package com.huawei.hadoop.om.model.tenant.ssp;

/**
 * SspException means that a user-defined exception in Ssp.
 * 
 */
public class SspException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param msg
     *            exception reason.
     */
    public SspException(final String msg) {
        // Unchecked, so methods may throw it without declaring it. Only a message is kept, with no
        // cause.
        super(msg);
    }

}
