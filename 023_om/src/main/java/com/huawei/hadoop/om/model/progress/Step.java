/*
 * Tracks one logical step of a command: its description, status, begin and end times, a growing
 * text log, and a StepExecutionProgress with the percentage and outcome details, all bound to a
 * <step> XML element. The time setters take epoch milliseconds and store formatted strings;
 * setEndTime also pushes progress to 100. updateStepProgressInfo appends timestamped lines to the
 * log, and the updateFailureDetail methods feed it the names of nodes found in failure outcomes.
 */
package com.huawei.hadoop.om.model.progress;

import com.huawei.hadoop.om.model.Node;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "step")
@XmlAccessorType(XmlAccessType.FIELD)
public class Step implements Serializable {
  private static final Logger LOG = LoggerFactory.getLogger(Step.class);
  private static final long serialVersionUID = 1L;
  public static enum STEP_STATUS {
    PENDING, IN_PROGRESS, SUCCESS, FAILURE, ABORTING, ABORTED, SKIPPED,WARNING,HIDE
  };
  @XmlElement(name = "description")
  private String stepDescription;
  @XmlElement(name = "step-status")
  private STEP_STATUS stepStatus;
  @XmlElement(name = "progressInfo")
  private String stepProgressInfo;
  @XmlElement(name="beginTime")
  private String beginTime;
  @XmlElement(name="endTime")
  private String endTime;
  @XmlElement(name = "progress")
  private StepExecutionProgress stepProgress = new StepExecutionProgress();

  public String getStepDescription() {
    return stepDescription;
  }

  public void setStepDescription(String stepDescription) {
    this.stepDescription = stepDescription;
  }

  public STEP_STATUS getStepStatus() {
    return stepStatus;
  }

  public void setStepStatus(STEP_STATUS stepStatus) {
    LOG.debug("Step "+stepDescription+"'s status updated, new status : "+stepStatus);
    this.stepStatus = stepStatus;
  }

  public StepExecutionProgress getStepProgress() {
    return stepProgress;
  }

  public void setStepProgress(StepExecutionProgress stepProgress) {
    // The argument must be non-null, because this message is built before the assignment even when
    // debug logging is off.
    LOG.debug("Step "+stepDescription+"'s percentage progress updated, new progress : "+stepProgress.getPercentageOfCompletion());
    this.stepProgress = stepProgress;
  }

  @Override
  public String toString() {
    return "Step [stepDescription=" + stepDescription + ", stepStatus="
        + stepStatus + ", stepProgress=" + stepProgress + "]";
  }

  public String getStepProgressInfo() {
    return stepProgressInfo;
  }

  public void setStepProgressInfo(String stepProgressInfo) {
    this.stepProgressInfo = stepProgressInfo;
  }

  public String getBeginTime() {
    return beginTime;
  }

  public void setBeginTime(long beginTime) {
    // Formats in the JVM default time zone. A new formatter per call means no SimpleDateFormat
    // instance is shared between threads.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    String currentDate = dateFormat.format(new Date(beginTime));
    this.beginTime = currentDate;

  }

  public String getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    String currentDate = dateFormat.format(new Date(endTime));
    // Goes through setPercentageOfCompletion, which only raises the value, so a step already at
    // 100 stays unchanged.
    stepProgress.setPercentageOfCompletion(100);
    this.endTime = currentDate;

  }

  public void updateStepProgressInfo(String progressInfo)
  {
    // Null or empty text is ignored, so no blank timestamped line is added.
    if(StringUtils.isEmpty(progressInfo))
    {
      return;
    }
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String currentDate = dateFormat.format(new Date(System.currentTimeMillis()));
    // Starts the log without a leading newline, and after that each entry goes on its own line, so
    // 'a' then 'b' gives "[t1] a\n[t2] b".
    if(StringUtils.isEmpty(getStepProgressInfo()))
    {
      setStepProgressInfo("["+currentDate+"] " + progressInfo);
    }
    else
    {
      setStepProgressInfo(
          new StringBuilder(getStepProgressInfo()).append("\n")
              .append("["+currentDate+"] " + progressInfo).toString());
    }

  }

  public void updateFailureDetail(){
    List<Outcome> outcomes = stepProgress.getFailureDetails();
    List<Node> nodes;
    // Each node name in each failure outcome becomes its own timestamped log line; outcomes with
    // no node list are skipped.
    for(Outcome outcome : outcomes){
      nodes = outcome.getNodeInfos();
      if(nodes != null && !nodes.isEmpty()){
        for (Node node : nodes) {
          updateStepProgressInfo(node.getName());
        }
      }
    }
  }

  /**
   * Works like the no-argument form, but reads the failure outcomes from the given progress while
   * still writing into this step's log.
   */
  public void updateFailureDetail(StepExecutionProgress stepExecProgress){
    List<Outcome> outcomes = stepExecProgress.getFailureDetails();
    List<Node> nodes;
    for(Outcome outcome : outcomes){
      nodes = outcome.getNodeInfos();
      if(nodes != null && !nodes.isEmpty()){
        for (Node node : nodes) {
          updateStepProgressInfo(node.getName());
        }
      }
    }
  }
}
