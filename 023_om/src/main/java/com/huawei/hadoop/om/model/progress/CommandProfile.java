/*
 * Holds the state of one command: its id, owning cluster id, overall status, ordered list of
 * logical steps and error text, and maps to a <command> XML element whose fields are bound
 * directly rather than through the getters. Each Step in logicalSteps carries its own status and
 * StepExecutionProgress, so a command's progress is read by walking that list in order. The class
 * is Serializable, so it can travel through Java serialization as well as XML.
 */
package com.huawei.hadoop.om.model.progress;

import com.huawei.hadoop.om.common.exceptions.LocalizableMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "command")
@XmlAccessorType(XmlAccessType.FIELD)
public class CommandProfile implements Serializable {

  private static final long serialVersionUID = 1L;

  public static enum COMMAND_STATUS {
    PENDING, IN_PROGRESS, SUCCESS, FAILING, FAILURE, ABORTING, ABORTED, SKIPPED, SUCCESS_WITH_FLAW, RESTARTING
  }

  /**
   * Fixed-size list of five statuses: PENDING, IN_PROGRESS, FAILING, ABORTING and RESTARTING.
   * SUCCESS, FAILURE, ABORTED, SKIPPED and SUCCESS_WITH_FLAW are not in it.
   */
  public static List<COMMAND_STATUS> COMMAND_MID_STATUS = Arrays.asList(COMMAND_STATUS.PENDING,
      COMMAND_STATUS.IN_PROGRESS, COMMAND_STATUS.FAILING, COMMAND_STATUS.ABORTING, COMMAND_STATUS.RESTARTING);

  private long id;
  /**
   * Stays -1 until setClusterId is called.
   */
  private int clusterId = -1;
  private COMMAND_STATUS status;
  @XmlElementWrapper(name = "steps")
  @XmlElement(name = "step")
  private ArrayList<Step> logicalSteps = new ArrayList<Step>(5);
  private String errorDescription;
  @XmlElement(name = "errorMessage")
  private LocalizableMessage errorMessage;
  private String commandDescription;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public COMMAND_STATUS getStatus() {
    return status;
  }

  public void setStatus(COMMAND_STATUS status) {
    this.status = status;
  }

  public ArrayList<Step> getLogicalSteps() {
    return logicalSteps;
  }

  public void setLogicalSteps(ArrayList<Step> logicalSteps) {
    this.logicalSteps = logicalSteps;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  public void setErrorDescription(String errorDescription) {
    this.errorDescription = errorDescription;
  }

  @Override
  public String toString() {
    // Leaves out clusterId and commandDescription.
    return "CommandProfile [id=" + id + ", status=" + status + ", logicalSteps=" + logicalSteps + ","
        + "errorDescription=" + errorDescription + " ," + "errorMessage=" + errorMessage + " ]";
  }

  public LocalizableMessage getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(LocalizableMessage errorMessage) {
    this.errorMessage = errorMessage;
  }

  public int getClusterId() {
    return clusterId;
  }

  public void setClusterId(int clusterId) {
    this.clusterId = clusterId;
  }

  public String getCommandDescription() {
    return commandDescription;
  }

  public void setCommandDescription(String commandDescription) {
    this.commandDescription = commandDescription;
  }

}
