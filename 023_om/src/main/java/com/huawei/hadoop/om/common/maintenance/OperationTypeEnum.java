/*
 * Four operation kinds, with no fields or methods.
 */
package com.huawei.hadoop.om.common.maintenance;

public enum OperationTypeEnum {
	SYN, ASYN, TASK, CANCEL
}
