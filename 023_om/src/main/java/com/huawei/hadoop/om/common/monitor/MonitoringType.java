package com.huawei.hadoop.om.common.monitor;

/**
 * Declaration order fixes ordinal(); add new values at the end if ordinals are stored anywhere.
 */
public enum MonitoringType {
/**
 * MonitoringType provides, HTTP, JMX, SCRIPT, PID based monitoring. 
 */
	HTTP,
	JMX,
	SCRIPT,
	PID,
	NA,
	HTTPS
}
