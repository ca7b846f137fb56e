package com.huawei.hadoop.hdfs.datamovement.policy;

import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.w3c.dom.Element;

/**
 * Rule contains all attributes required for match and contains actions to
 * perform if file matches.
 * 
 */
public interface PolicyRule {

  /** Constant to specify the matching success. */
  public static final String OK = "OK";

  /** Constant to specify the matching failed. */
  public static final String NOK = "NOK";

  /**
   * Constant to specify the partial matching.It does not match all the
   * attributes but some one of them.
   */
  public static final String POK = "POK";

  /**
   * SKP reuses PolicyAction.SKIPPED, so a skipped rule and a skipped action carry the same result
   * text. PolicyNode writes this value to a rule's XML element when no file matched its pattern.
   */
  public static final String SKP = PolicyAction.SKIPPED;

  /**
   * The same results as the constants above, for the result attribute of a policy element.
   */
  enum RESULT {
    OK(PolicyRule.OK), NOK(PolicyRule.NOK), POK(PolicyRule.POK), SKP(PolicyRule.SKP);

    private final String value;

    RESULT(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * @return policy actions
   */
  List<PolicyAction> getPolicyActions();

  /**
   * Attach list of policy actions to execute
   * 
   * @param policyActions
   */
  void setPolicyActions(List<PolicyAction> policyActions);

  /**
   * @return true if all the rule attributes matches the enter file status.
   *         return false if the rule not applies to the file status.
   * @throws Exception
   */
  boolean match(FileStatus fileStatus) throws Exception;

  /**
   * @param fileSystem
   * @return a clone of this PolicyRule
   */
  PolicyRule cloneRule(FileSystem fileSystem);

  /**
   * 
   * @return XML Element(Node) for this rule from policy XML
   */
  Element getXmlElement();
}
