/*
 * Carries the outcome of one maintenance action as a Hadoop Writable that is also mapped to XML
 * through its fields. The constructor fills every field except updateTime, which callers set
 * separately. write and readFields must keep the same nine-field order. duplicate copies an
 * instance. isNeedDiscard judges from recvReqTime and updateTime whether the response has expired.
 */
package com.huawei.hadoop.om.common.maintenance;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

@XmlRootElement(name = "MaintenanceActionResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class MaintenanceActionResponse implements Writable {

	private String actionId;
	private String status;
	private String result;
	/**
	 * Must use the same time unit as the curTime and handleTimeOut values passed to isNeedDiscard.
	 */
	private long recvReqTime;
	private String description;
	private String nodeIp;

	private int instanceId;
	private int taskId;
	/**
	 * Not set by the full constructor, so it stays 0 until setUpdateTime or readFields. While it
	 * is 0, isNeedDiscard sees curTime - 0, so any curTime at or past updateTimeOut discards the
	 * response.
	 */
	private long updateTime;

	/**
	 * No-argument form used before readFields fills the fields. JAXB also needs a no-argument
	 * constructor to build instances.
	 */
	public MaintenanceActionResponse() {
		super();
	}

	public MaintenanceActionResponse(int taskId, String status, String result,
			long recvReqTime, String description, String nodeIp,
			int instanceId, String actionId) {
		super();
		this.taskId = taskId;
		this.status = status;
		this.result = result;
		this.recvReqTime = recvReqTime;
		this.description = description;
		this.nodeIp = nodeIp;

		this.instanceId = instanceId;
		// the action id is always derived from task, instance and node
		this.actionId = MaintenanceAction.constructActionId(taskId, instanceId,
				nodeIp);
	}

	@Override
	public String toString() {
		return "MaintenanceActionResponse [actionId=" + actionId + ", status="
				+ status + ", result=" + result + ", recvReqTime="
				+ recvReqTime + ", description=" + description + ", nodeIp="
				+ nodeIp + ", instanceId=" + instanceId + ", taskId=" + taskId
				+ ", updateTime=" + updateTime + "]";
	}

	@Override
	public void write(DataOutput out) throws IOException {

		// The order here must match readFields exactly. VInt and VLong take fewer bytes for small
		// values. Null strings are written with a negative length and read back as null.
		WritableUtils.writeVInt(out, this.taskId);
		WritableUtils.writeString(out, this.status);
		WritableUtils.writeString(out, this.result);
		WritableUtils.writeVLong(out, this.recvReqTime);
		WritableUtils.writeString(out, this.description);
		WritableUtils.writeString(out, this.nodeIp);
		WritableUtils.writeVInt(out, this.instanceId);
		WritableUtils.writeString(out, this.actionId);
		WritableUtils.writeVLong(out, this.updateTime);
	}

	@Override
	public void readFields(DataInput in) throws IOException {

		// Reads fields in the order write emits them, overwriting every field including actionId
		// and updateTime.
		this.taskId = WritableUtils.readVInt(in);
		this.status = WritableUtils.readString(in);
		this.result = WritableUtils.readString(in);
		this.recvReqTime = WritableUtils.readVLong(in);
		this.description = WritableUtils.readString(in);
		this.nodeIp = WritableUtils.readString(in);
		this.instanceId = WritableUtils.readVInt(in);
		this.actionId = WritableUtils.readString(in);
		this.updateTime = WritableUtils.readVLong(in);
	}

	public int getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(int instanceId) {
		this.instanceId = instanceId;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Stores the enum constant's name, so getStatus then returns "COMPLETE". setFailed below
	 * likewise stores "FAILED".
	 */
	public void setSuccess() {
		this.status = MaintenanceStatusEnum.COMPLETE.toString();
	}

	public void setFailed() {
		this.status = MaintenanceStatusEnum.FAILED.toString();
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public long getRecvReqTime() {
		return recvReqTime;
	}

	public void setRecvReqTime(long recvReqTime) {
		this.recvReqTime = recvReqTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNodeIp() {
		return nodeIp;
	}

	public void setNodeIp(String nodeIp) {
		this.nodeIp = nodeIp;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	/**
	 * The constructor recomputes the copy's actionId from taskId, instanceId and nodeIp rather
	 * than copying this.actionId. updateTime is set afterwards because the constructor does not
	 * take it.
	 */
	public MaintenanceActionResponse duplicate() {
		MaintenanceActionResponse response = new MaintenanceActionResponse(
				this.taskId, this.status, this.result, this.recvReqTime,
				this.description, this.nodeIp, this.instanceId, this.actionId);
		response.setUpdateTime(this.updateTime);

		return response;
	}

	/**
	 * Example: curTime 1000, recvReqTime 400 and handleTimeOut 500 give 600, which is not below
	 * 500, so the response is discarded whatever updateTime holds.
	 */
	public boolean isNeedDiscard(long curTime, long handleTimeOut,
			long updateTimeOut) {

		// kept only while both the handling and the update time-outs have not elapsed
		boolean isDisCard = true;
		if (curTime - recvReqTime < handleTimeOut
				&& curTime - updateTime < updateTimeOut) {
			isDisCard = false;
		}

		return isDisCard;
	}
}
