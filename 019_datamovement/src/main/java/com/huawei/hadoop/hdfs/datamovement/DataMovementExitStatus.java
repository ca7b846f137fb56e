/*
 * Defines the data movement tool's process exit statuses. Each status pairs a numeric exit code,
 * returned as the process exit code, with a readable message that the tool's summary line uses for
 * action results.
 */
package com.huawei.hadoop.hdfs.datamovement;

public enum DataMovementExitStatus {
	  SUCCESS(0, "All actions completed successfully."),
	    CONFIG_OR_INVALID_INPUT(3, "Config failure or invalid input"),
	    DUPLICATE_DATA_MOVEMENT_TOOL (4, "Duplicate data movement tool is running"),
	    POLICY_EVALUATION_FAILURE (5, "Policy Evaluation failed"),
	    SOME_ACTIONS_FAILED(6, "Some of the actions failed."),
	    ALL_ACTIONS_FAILED(7, "All actions failed."),
	    INTERNAL_ERROR(100, "Internal Error");

	  private final int exitCode;
	  private final String exitMessage;

	  private DataMovementExitStatus(int code, String message) {
	    exitCode = code;
	    exitMessage = message;
	  }

	  /** @return the exit code. */
	  public int getCode() {
	    return exitCode;
	  }

	  /** @return the message for this exit status. */
	  public String getMessage() {
	    return exitMessage;
	  }
}
