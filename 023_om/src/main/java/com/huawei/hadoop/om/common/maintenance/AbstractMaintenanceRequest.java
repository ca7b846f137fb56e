package com.huawei.hadoop.om.common.maintenance;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * AbstractMaintenanceRequest abstract class for restful request. <br/>
 * </p>
 * 
 */
@XmlRootElement(name = "AbstractMaintenanceRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class AbstractMaintenanceRequest {

    /**
     * the operattion type.
     */
    private String operationType;
    
    /**
     * the operation command and params.
     */
    private String operationCmd;
    
    /**
     * the cluster id.
     */
    private int clusterId;
    
    /**
     * the stack like Hbase/Yarn.
     */
    private String stack;
    
    /**
     * the receive time.
     */
    private long recvTime;
    
    /**
     * get the operationType.
     * @return String
     */
    public String getOperationType() {
        return operationType;
    }
    
    /**
     * set the operationType.
     * @param operationType the String
     */
    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }
    
    /**
     * get the operationCmd.
     * @return String
     */
    public String getOperationCmd() {
        return operationCmd;
    }
    
    /**
     * set the args.
     * @param args the String
     */
    public void setOperationCmd(String args) {
        this.operationCmd = args;
    }

    /**
     * get the clusterId.
     * @return int
     */
    public int getClusterId() {
        return clusterId;
    }
    
    /**
     * set the clusterId.
     * @param clusterId the int
     */
    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }
    
    /**
     * get the stack.
     * @return String
     */
    public String getStack() {
        return stack;
    }
    
    /**
     * set the stack.
     * @param stack the String
     */
    public void setStack(String stack) {
        this.stack = stack;
    }
    
    /**
     * get the recvTime.
     * @return long
     */
    public long getRecvTime() {
        return recvTime;
    }
    
    /**
     * set the recvTime.
     * @param recvTime the long
     */
    public void setRecvTime(long recvTime) {
        this.recvTime = recvTime;
    }
    
    /**
     * judge the params is valid or not.
     * @return the boolean
     */
    public boolean isValid() {
        // Only two rules are checked: clusterId must be positive and stack must be non-null. An
        // empty stack string passes, and operationType, operationCmd and recvTime are not checked.
        if (clusterId <= 0 || stack == null) {
            return false;
        }
        return true;
    }
}
