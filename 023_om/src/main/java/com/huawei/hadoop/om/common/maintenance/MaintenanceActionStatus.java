/*
 * Enumerates four action states, with no other logic or members.
 */
package com.huawei.hadoop.om.common.maintenance;

public enum MaintenanceActionStatus {
	NEW, PROCESSING, COMPLETE, FAILURE;

}
