package com.huawei.hadoop.om.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Enumerates 6 states which indicate health of an entity:
 * GOOD, CONCERNING, BAD, UNKNOWN, PARTIALLY_HEALTHY and NA.
 */
@XmlRootElement(name = "entityHealthState")
@XmlAccessorType(XmlAccessType.FIELD)
public enum EntityHealthState {
	
	GOOD, CONCERNING, BAD, UNKNOWN, PARTIALLY_HEALTHY, NA 
 
}
