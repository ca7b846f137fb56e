package com.huawei.hadoop.om.common.utils;

/**
 * Unchecked, so callers of InjectionUtils.inject need not declare the reflection exceptions it
 * wraps.
 */
public class InjectionFailedException extends RuntimeException {

	private static final long serialVersionUID = -2260673855767477428L;

	/**
     * Empty constructor
     */
    public InjectionFailedException() {
        super();
    }

    /**
     * Constructor with 2 parameters
     *
     * @param message exception description
     * @param cause   cause class
     */
    public InjectionFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with 1 parameter
     *
     * @param message exception description
     */
    public InjectionFailedException(String message) {
        super(message);
    }

    /**
     * Constructor with 1 parameter
     *
     * @param cause cause class
     */
    public InjectionFailedException(Throwable cause) {
        super(cause);
    }
}
