package com.huawei.hadoop.om.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Enumerates 9 states which indicate which status a role instance is in:
 * STARTED, STOPPED, START_FAILED, STOP_FAILED, DECOMMISSIONING, DECOMMISSIONED, 
 * RECOMMISSIONING, UNKNOWN and NA.
 */
@XmlRootElement(name="entityState")
@XmlAccessorType(XmlAccessType.FIELD)
public enum EntityState {
  
  STARTED, STOPPED, START_FAILED, STOP_FAILED, DECOMMISSIONING, DECOMMISSIONED, 
  RECOMMISSIONING, UNKNOWN, NA

}
