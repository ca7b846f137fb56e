/*
 * Holds a step's completion percentage, its success and failure outcome lists, and a per-node map
 * of parameter results, all bound to a <progress> XML element. The percentage moves in two ways:
 * setPercentageOfCompletion only accepts a larger value up to 100, while process adds an increment
 * and caps the total at 100. resultDetails is flattened for XML through ResultMapAdapter.
 */
package com.huawei.hadoop.om.model.progress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "progress")
@XmlAccessorType(XmlAccessType.FIELD)
public class StepExecutionProgress implements Serializable {
  private static final long serialVersionUID = 1L;
  @XmlElement(name = "percentage-completion")
  private float percentageOfCompletion;
  @XmlElementWrapper(name = "success-details")
  @XmlElement(name = "success")
  private ArrayList<Outcome> successDetails = new ArrayList<Outcome>();
  @XmlElementWrapper(name = "failure-details")
  @XmlElement(name = "failure")
  private ArrayList<Outcome> failureDetails = new ArrayList<Outcome>();
  @XmlJavaTypeAdapter(ResultMapAdapter.class)
  private Map<String, Map<String, String>> resultDetails = new ConcurrentHashMap<String, Map<String, String>>();

  public Map<String, Map<String, String>> getResultDetails() {
    return resultDetails;
  }

  public void setResultDetails(Map<String, Map<String, String>> resultDetails) {
    this.resultDetails = resultDetails;
  }

  public float getPercentageOfCompletion() {
    return percentageOfCompletion;
  }

  public void setPercentageOfCompletion(float percentageOfCompletion) {
    // Ignores any value that is not above the current one, or that is above 100. At 40, the values
    // 30 and 120 are dropped and 70 is taken.
    if((this.percentageOfCompletion < percentageOfCompletion) && (percentageOfCompletion <= 100))
      this.percentageOfCompletion = percentageOfCompletion;
  }

  public void process(float perPercentageOfCompletion) {
      // Adds without the forward-only check of the setter. For example, 95 plus 10 gives 105,
      // which is then capped to 100.
      percentageOfCompletion = percentageOfCompletion + perPercentageOfCompletion ;
      if (percentageOfCompletion >= 100) {
          percentageOfCompletion = 100;
      }
  }

  public ArrayList<Outcome> getSuccessDetails() {
    return successDetails;
  }

  public void setSuccessDetails(ArrayList<Outcome> successDetails) {
    this.successDetails = successDetails;
  }

  public ArrayList<Outcome> getFailureDetails() {
    return failureDetails;
  }

  public void setFailureDetails(ArrayList<Outcome> failureDetails) {
    this.failureDetails = failureDetails;
  }

  @Override
  public String toString() {
    return "StepExecutionProgress [percentageOfCompletion="
        + percentageOfCompletion + ", successDetails=" + successDetails
        + ", failureDetails=" + failureDetails + "]";
  }
}
