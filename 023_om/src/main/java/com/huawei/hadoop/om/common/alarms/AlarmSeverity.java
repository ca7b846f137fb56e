/*
 * Two alarm severity levels, bound to XML under the element name alarmSeverity with JAXB field
 * access.
 */
package com.huawei.hadoop.om.common.alarms;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="alarmSeverity")
@XmlAccessorType(XmlAccessType.FIELD)
public enum AlarmSeverity {
	
	SEVERE, WARNING;
	
}
