/*
 * Kinds of alarm, each fixed to an AlarmSeverity when the constant is created; every kind declared
 * here starts as SEVERE.
 */
package com.huawei.hadoop.om.common.alarms;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="alarmType")
@XmlAccessorType(XmlAccessType.FIELD)
public enum AlarmType {
	
	PROCESS_DOWN(AlarmSeverity.SEVERE),
	NODE_DOWN(AlarmSeverity.SEVERE),
    PROCESS_CONCERNING(AlarmSeverity.SEVERE),
	
	HDFS_OUT_OF_SERVICE(AlarmSeverity.SEVERE), 
	HIVE_OUT_OF_SERVICE(AlarmSeverity.SEVERE),
	HBASE_OUT_OF_SERVICE(AlarmSeverity.SEVERE), 
	MAPREDUCE_OUT_OF_SERVICE(AlarmSeverity.SEVERE);
	
	private AlarmSeverity	 alarmSeverity;
	
	private AlarmType(AlarmSeverity alarmSeverity) {
		this.alarmSeverity	= alarmSeverity;
	}

	public AlarmSeverity getAlarmSeverity() {
		return alarmSeverity;
	}

	/**
	 * Enum constants are single shared instances, so this changes the severity for every user of
	 * that constant in the JVM.
	 */
	public void setAlarmSeverity(AlarmSeverity alarmSeverity) {
		this.alarmSeverity = alarmSeverity;
	}

}
