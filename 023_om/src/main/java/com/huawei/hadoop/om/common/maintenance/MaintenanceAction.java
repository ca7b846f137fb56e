package com.huawei.hadoop.om.common.maintenance;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * <p>
 * Maintenance Action object <br/>
 * <p>
 * Maintenance Action contains information as follows:
 * <li>ActionId
 * <li>OperationType
 * <li>OperationCmd
 * <li>InstanceId, TaskId
 * <li>......
 */
public class MaintenanceAction implements Writable, Comparable<MaintenanceAction> {
    /**
     * the identify of this action.
     */
    private String actionId;
    /**
     * the operation type of this action.
     */
    private String operationType;
    /**
     * the operation cmd of this action and params.
     */
    private String operationCmd;
    /**
     * the instance id of this action.
     */
    private int instanceId;
    /**
     * the task id of this action.
     */
    private int taskId;
    /**
     * the submit time of this action.
     */
    private long recvTime;
    /**
     * the port of the instance.
     */
    private int instancePort;
    /**
     * the instance IP.
     */
    private String nodeIp;
    
    /**
     * the priority when add the action into queue.
     */
    private int priority;
    /**
     *The string to split taskid and instanceId in actioId.
     */
    private static final String SPLIT_STRING = "-";
    

   
    /**
     * <p>
     * Default constructor.
     * </p>
     * 
     */
    public MaintenanceAction() {

    }

    /**
     * <p>
     * Constructor.
     * </p>
     * 
     */
    public MaintenanceAction(String operationType, String operationCmd, 
                                    int instanceId, int taskId,long recvTime,
                                    int instancePort, String nodeIp, int priority) {
        this.operationType = operationType;
        this.operationCmd = operationCmd;
        this.instanceId = instanceId;
        this.taskId = taskId;
        this.recvTime = recvTime;
        
        this.instancePort = instancePort;
        this.nodeIp = nodeIp;
        
        // actionId is built from taskId, instanceId and nodeIp joined by "-". For example, taskId
        // 12, instanceId 3 and nodeIp "node1" give "12-3-node1".
        this.actionId = constructActionId(taskId, instanceId, nodeIp);
        this.priority = priority;
        
    }
    
    /**
     * Returns the text before the first "-" of an actionId, or null for a null id. This static
     * String form is separate from the instance getTaskId().
     */
    public static String getTaskId(String actionId){
        String[] str = {null, null};
        if (actionId != null) {
            str = actionId.split(SPLIT_STRING);
        }
        return str[0];
    }
    /**
     * Returns the text between the first and second "-", or null for a null id. A non-null id
     * without "-" has only one part and throws ArrayIndexOutOfBoundsException.
     */
    public static String getInstanceId(String actionId){
        String[] str = {null, null};
        if(actionId != null){
            str = actionId.split(SPLIT_STRING);
        }
        return str[1];
    }

    /**
     * @return operationType
     */
    public String getOperationType() {
        return operationType;
    }

    /**
     * @param operationType String
     */
    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    /**
     * @return operationCmd String
     */
    public String getOperationCmd() {
        return operationCmd;
    }

    /**
     * @param operationCmd String
     */
    public void setOperationCmd(String operationCmd) {
        this.operationCmd = operationCmd;
    }

    /**
     * @return recvTime long
     */
    public long getRecvTime() {
        return recvTime;
    }

    /**
     * @param recvTime long
     */
    public void setRecvTime(long recvTime) {
        this.recvTime = recvTime;
    }
    
    /** {@inheritDoc} */
    @Override
    public void write(DataOutput out) throws IOException {
        // The field order here must match readFields exactly. Strings go through WritableUtils,
        // which writes null as length -1. The ints and long are written as variable-length values.
        WritableUtils.writeString(out, this.actionId);

        WritableUtils.writeString(out, this.operationType); 
        WritableUtils.writeString(out, this.operationCmd); 
        WritableUtils.writeVInt(out, this.instanceId); 
        WritableUtils.writeVInt(out, this.taskId); 
        WritableUtils.writeVLong(out, this.recvTime); 
        
        WritableUtils.writeVInt(out, this.instancePort); 
        WritableUtils.writeString(out, this.nodeIp);
        WritableUtils.writeVInt(out, this.priority); 
    }
    
    /** {@inheritDoc} */
    @Override
    public void readFields(DataInput in) throws IOException {
        // This reads in the same order write() used. actionId is taken from the stream and not
        // rebuilt from taskId, instanceId and nodeIp.
        this.actionId = WritableUtils.readString(in);
        
        this.operationType = WritableUtils.readString(in);
        this.operationCmd = WritableUtils.readString(in);
        this.instanceId = WritableUtils.readVInt(in);
        this.taskId = WritableUtils.readVInt(in);
        this.recvTime = WritableUtils.readVLong(in);
        this.instancePort =  WritableUtils.readVInt(in); 
        this.nodeIp =  WritableUtils.readString(in); 
        this.priority = WritableUtils.readVInt(in); 
    }

    /** @inheritDoc */
    @Override
    public String toString() {
        return "MaintenanceAction [actionId=" + actionId
                + ", operationType=" + operationType + ", operationCmd="
                + operationCmd + ", instanceId=" + instanceId + ", taskId="
                + taskId + ", recvTime=" + recvTime + ", instancePort="
                + instancePort + ", nodeIp=" + nodeIp+", priority="+this.priority+"]";
    }

    /**
     * @return instanceId int
     */
    public int getInstanceId() {
        return instanceId;
    }

    /**
     * @param instanceId int
     */
    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }
    /**
     * @return taskId int
     */
    public int getTaskId() {
        return taskId;
    }

    /**
     * @param taskId int
     */
    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    /**
     * @param instancePort.
     */
    public void setInstancePort(int instancePort) {
        this.instancePort =instancePort;
    }

    /**
     * @return instancePort.
     */
    public int getInstancePort() {
        return  this.instancePort;
    }

    /**
     * @param nodeIp.
     */
    public void setNodeIp(String nodeIp) {
        this.nodeIp =nodeIp;
    }

    /**
     * @return nodeIp.
     */
    public String getNodeIp() {
        return this.nodeIp;
    }
    /**
     * @param actionId.
     */
    public void setActionId(String actionId) {
        // actionId is stored separately from the fields it was built from; later changes to
        // taskId, instanceId or nodeIp leave it unchanged.
        this.actionId =actionId;
    }

    /**
     * @return actionId.
     */
    public String getActionId() {
        return this.actionId;
    }
    /**
     * @param taskId 
     * @param instanceId
     * @param nodeIp
     * @return actionId String
     */
    public static String constructActionId(int taskId, int instanceId,String nodeIp){
        // A null nodeIp is appended as the text "null". The separator is the same "-" that
        // getTaskId and getInstanceId split on.
        StringBuffer sb = new StringBuffer();
        sb.append(taskId).append(SPLIT_STRING)
                .append(instanceId).append(SPLIT_STRING)
                .append(nodeIp);
        return sb.toString();
    }
    /**
     * @param priority
     *            the priority to set
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * @return the priority.
     */
    public int getPriority() {
        return priority;
    }
    @Override
    public int compareTo(MaintenanceAction o1) {
        return 0;
    }
}
