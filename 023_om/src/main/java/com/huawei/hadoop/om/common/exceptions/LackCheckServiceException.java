/*
 * Unchecked exception offering the four usual constructor forms, each passing its message and
 * cause straight to RuntimeException, so callers need not declare it.
 */
package com.huawei.hadoop.om.common.exceptions;

/**
 * om Runtime Exception.
 */
public class LackCheckServiceException extends RuntimeException {

	private static final long serialVersionUID = 3730204505070823482L;

    public LackCheckServiceException() {

    }

	/**
	 * @param message
	 */
	public LackCheckServiceException(String message) {
		super(message);

	}

	/**
	 * @param message
	 * @param cause
	 */
	public LackCheckServiceException(String message, Throwable cause) {
		super(message, cause);

	}

	/**
	 * @param cause
	 */
	public LackCheckServiceException(Throwable cause) {
		super(cause);

	}
}
