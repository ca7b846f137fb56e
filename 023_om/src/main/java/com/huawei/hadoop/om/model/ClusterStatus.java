/*
 * JAXB model for a "ClusterStatus" XML root, bound by field, reporting a cluster's id, task id,
 * version, name, current and previous stack with their times, status, operation limit and error
 * information. The numeric fields start at -1 and the strings at null until a setter or
 * unmarshalling fills them. Apart from toString, each accessor only reads or writes one field.
 */
package com.huawei.hadoop.om.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ClusterStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClusterStatus
{
    /**
     * Starts at -1 and stays there until setClusterId is called or the element is unmarshalled.
     */
    @XmlElement(name = "clusterId")
    private int clusterId = -1;

    /**
     * A long, unlike the int clusterId, and also -1 until set.
     */
    @XmlElement(name = "taskId")
    private long taskId = -1;

    @XmlElement(name = "clusterVersion")
    private String clusterVersion = null;
    
    @XmlElement(name = "clusterName")
    private String clusterName = null;
    
    @XmlElement(name = "clusterStack")
    private String clusterStack = null;
    
    @XmlElement(name = "clusterStackTime")
    private String clusterStackTime = null;

    @XmlElement(name = "clusterStatus")
    private String clusterStatus = null;

    @XmlElement(name = "lastStack")
    private String lastStack = null;

    @XmlElement(name = "lastStackTime")
    private String lastStackTime = null;

    @XmlElement(name = "operationLimit")
    private String operationLimit = null;

    /**
     * Null until set, like the other string fields.
     */
    @XmlElement(name = "errorInfo")
    private String errorInfo = null;

    /**
     * Builds one line of space-separated name=value pairs beginning with clusterName; a fresh
     * instance prints "clusterName=null clusterId=-1 ..." with taskId=-1 and every string shown as
     * null.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // The pairs come in a fixed order that differs from the field order, ending with errorInfo
        // and then operationLimit.
        sb.append("clusterName=").append(clusterName).append(" clusterId=").append(clusterId)
            .append(" clusterVersion=").append(clusterVersion).append(" clusterStack=")
            .append(clusterStack).append(" clusterStackTime=").append(clusterStackTime).append(" clusterStatus=")
            .append(clusterStatus).append(" lastStack=").append(lastStack).append(" lastStackTime=")
            .append(lastStackTime).append(" taskId=").append(taskId).append(" errorInfo=")
            .append(errorInfo).append(" operationLimit=").append(operationLimit);

        return sb.toString();
    }

    public String getErrorInfo()
    {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo)
    {
        this.errorInfo = errorInfo;
    }

    public int getClusterId()
    {
        return clusterId;
    }

    public void setClusterId(int clusterId)
    {
        this.clusterId = clusterId;
    }

    public long getTaskId()
    {
        return taskId;
    }

    public void setTaskId(long taskId)
    {
        this.taskId = taskId;
    }

    public String getClusterVersion()
    {
        return clusterVersion;
    }

    public void setClusterVersion(String clusterVersion)
    {
        this.clusterVersion = clusterVersion;
    }
    
    public String getClusterName()
    {
        return clusterName;
    }

    public void setClusterName(String clusterName)
    {
        this.clusterName = clusterName;
    }
    
    public String getClusterStack()
    {
        return clusterStack;
    }

    public void setClusterStack(String clusterStack)
    {
        this.clusterStack = clusterStack;
    }

    public String getClusterStackTime()
    {
        return clusterStackTime;
    }

    public void setClusterStackTime(String clusterStackTime)
    {
        this.clusterStackTime = clusterStackTime;
    }

    public String getClusterStatus()
    {
        return clusterStatus;
    }

    public void setClusterStatus(String clusterStatus)
    {
        this.clusterStatus = clusterStatus;
    }

    public String getOperationLimit()
    {
        return operationLimit;
    }

    public void setOperationLimit(String operationLimit)
    {
        this.operationLimit = operationLimit;
    }

    public String getLastStackTime()
    {
        return lastStackTime;
    }

    public void setLastStackTime(String lastStackTime)
    {
        this.lastStackTime = lastStackTime;
    }

    public String getLastStack()
    {
        return lastStack;
    }

    public void setLastStack(String lastStack)
    {
        this.lastStack = lastStack;
    }
}
