/*
 * Two message kinds, with no fields or methods.
 */
package com.huawei.hadoop.om.common.maintenance;

public enum ToAgentMsgTypeEnum {
	QUERY, EXCUTE
}
