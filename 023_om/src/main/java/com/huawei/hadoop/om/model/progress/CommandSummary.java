/*
 * Flat summary of one command, XML- and Java-serializable, holding its id, description, user,
 * status, start and end times, and progress. Each is a plain field with a getter and setter.
 * Status reuses CommandProfile's enum, so both classes report the same set of states.
 */
package com.huawei.hadoop.om.model.progress;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "commandSummary")
@XmlAccessorType(XmlAccessType.FIELD)
public class CommandSummary implements Serializable {
  private static final long serialVersionUID = 1L;
  private long commandId;
  private String commandDescription;
  private String userName;
  private CommandProfile.COMMAND_STATUS status;
  /**
   * Start and end times are kept as already formatted strings, not dates, so whoever fills them
   * decides the format.
   */
  private String startTime;
  private String endTime;
  /**
   * Stored as given; no range is enforced here.
   */
  private float progress;

  public long getCommandId() {
    return commandId;
  }

  public void setCommandId(long commandId) {
    this.commandId = commandId;
  }

  public String getCommandDescription() {
    return commandDescription;
  }

  public void setCommandDescription(String commandDescription) {
    this.commandDescription = commandDescription;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public CommandProfile.COMMAND_STATUS getStatus() {
    return status;
  }

  public void setStatus(CommandProfile.COMMAND_STATUS status) {
    this.status = status;
  }

  public String getStartTime() {
    return startTime;
  }

  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  public String getEndTime() {
    return endTime;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  public float getProgress() {
    return progress;
  }

  public void setProgress(float progress) {
    this.progress = progress;
  }
}
