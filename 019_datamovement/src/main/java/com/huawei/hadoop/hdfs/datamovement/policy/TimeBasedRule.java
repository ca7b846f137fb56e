/*
 * Decides whether a file's age since its last modification or access is greater or less than a
 * configured span, or matches unconditionally for manual rules, and records outcomes on an
 * optional XML rule element. The age text is turned into milliseconds once, at construction, by
 * parseAge. Each match call then compares it against the current clock. Non-manual matches fold
 * each file's outcome into the element's "result" attribute, so it ends as OK, NOK, or POK when
 * results were mixed. Clones get freshly cloned actions but share the same XML element.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.w3c.dom.Element;

public class TimeBasedRule implements PolicyRule {

  private static final Log LOG = LogFactory.getLog(TimeBasedRule.class);
  @VisibleForTesting
  static final long SEC_TO_MSEC = 1000L;
  /**
   * Keys are uppercase unit letters and values are milliseconds, with a month taken as 30 days and
   * a year as 365 days; for example 'W' maps to 604,800,000.
   */
  private static Map<Character, Long> ageMapping;
  static {
    ageMapping = new HashMap<Character, Long>();
    ageMapping.put('S', SEC_TO_MSEC);
    ageMapping.put('H', 60 * 60 * SEC_TO_MSEC);
    ageMapping.put('D', 24 * 60 * 60 * SEC_TO_MSEC);
    ageMapping.put('W', 7 * 24 * 60 * 60 * SEC_TO_MSEC);
    ageMapping.put('M', 30 * 24 * 60 * 60 * SEC_TO_MSEC);
    ageMapping.put('Y', 365L * 24L * 60L * 60L * SEC_TO_MSEC);
  }

  enum Operator {
    GT, LT,
  }

  enum RuleType {
    MTIME, ATIME, MANUAL,
  }

  private long time;
  private List<PolicyAction> actions;
  /**
   * These defaults apply when the operator text is null or empty, and for the constructors that
   * never set them.
   */
  private Operator op = Operator.GT;
  private RuleType ruleType = RuleType.MTIME;
  private Element nodeRuleElement;

  /**
   * Each action is cloned against the given file system, so the source rule's actions must be set.
   * The XML element is shared, so both rules write the same result attribute.
   */
  TimeBasedRule(TimeBasedRule rule, FileSystem fs) {
    actions = new ArrayList<PolicyAction>();
    for (PolicyAction action : rule.actions) {
      actions.add(action.cloneAction(fs));
    }
    time = rule.time;
    op = rule.op;
    ruleType = rule.ruleType;
    nodeRuleElement = rule.nodeRuleElement;
  }

  /**
   * @param operator
   *          operator to determine the operation whether files or modification
   *          time is more or less than configured age.
   */
  TimeBasedRule(String age, String operator, RuleType ruleType,
      Element nodeRuleElement) {
    this.time = parseAge(age);
    // Comparison is case-sensitive after trimming, so "GT" is rejected, and whitespace-only text
    // trims to empty and also throws.
    if (operator != null && !operator.isEmpty()) {
      operator = operator.trim();
      if (operator.equals("gt"))
        op = Operator.GT;
      else if (operator.equals("lt"))
        op = Operator.LT;
      else
        throw new IllegalArgumentException("Invalid operator " + operator
            + " configured. Allowed operators are 'gt' and 'lt' for"
            + " age and atime tag");
    }
    this.ruleType = ruleType;
    this.nodeRuleElement = nodeRuleElement;
  }

  /**
   * Constructor denoting manual move
   */
  TimeBasedRule(RuleType ruleType) {
    // Time stays 0, the operator stays GT and actions stay null until setPolicyActions is called.
    this.ruleType = ruleType;
  }

  TimeBasedRule(RuleType ruleType, Element nodeRuleElement) {
    this.ruleType = ruleType;
    this.nodeRuleElement = nodeRuleElement;
  }

  public long getTime() {
    return time;
  }

  /**
   * Format of accetable Age configured in rule. String consist-> {integer value
   * factor} Accetable factor: s - for sec, H/h- for hour, D/d- for day, W/w for
   * week, M - for month, Y/y - for year
   * </br>Multiple variable are allowed like 2D, 3W2D.
   */
  @VisibleForTesting
  static long parseAge(String age) {
    long ageInMillis = 0;
    String strAgeOrig;

    if (age == null || age.trim().isEmpty()) {
      return ageInMillis;
    }

    // Get complete orignal string
    strAgeOrig = age;
    // Uppercasing lets lowercase units work, so both 'm' and 'M' mean month.
    age = age.toUpperCase().trim();
    int len = age.length();
    int startOffset = 0, endOffset = 0;

    // Digits extend the current number and a unit letter closes it. For "3W2D" this gives
    // 3×604,800,000 + 2×86,400,000 = 1,987,200,000 ms.
    while (endOffset < len) {
      char time = age.charAt(endOffset);
      if (time >= '0' && time <= '9') {
        endOffset++;
        continue;
      }
      Long factor = ageMapping.get(time);
      if (factor == null) {
        throw new IllegalArgumentException("Invalid age " + strAgeOrig
            + " configured. Unexpected character '" + time + "' in age");
      }
      // Rejects a unit letter with no digits before it, as in "D" or "2DD".
      if (startOffset >= endOffset) {
        throw new IllegalArgumentException("Invalid age " + strAgeOrig
            + " configured.");
      }
      String tempAge = age.substring(startOffset, endOffset);
      try {
        // A digit run too long for a long makes parseLong fail, which is reported as an invalid
        // age.
        ageInMillis += factor * Long.parseLong(tempAge);
        endOffset++;
        startOffset = endOffset;
      } catch (NumberFormatException nfe) {
        throw new IllegalArgumentException("Invalid age " + strAgeOrig
            + " configured.", nfe);
      }
    }
    // Trailing digits with no unit count as days, so "10" is 864,000,000 ms and "2D5" is 7 days.
    age = age.substring(startOffset);
    if (!age.isEmpty()) {
      try {
        ageInMillis += ageMapping.get('D') * Long.parseLong(age);
      } catch (NumberFormatException nfe) {
        throw new IllegalArgumentException("Invalid age " + strAgeOrig
            + " configured.", nfe);
      }
    }
    return ageInMillis;
  }

  @Override
  public boolean match(FileStatus fileStatus) throws Exception {
    /*
     * Manual move rule is also implemented as TimeBasedRule.
     * No validation is required for this rule.
     */
    if (ruleType == RuleType.MANUAL) {
      // Manual rules set OK directly and skip the OK/NOK/POK merging, since they match every file.
      if (nodeRuleElement != null) {
        nodeRuleElement.setAttribute("result", "OK");
      }
      return true;
    }
    long currentTime = System.currentTimeMillis();
    long currentMTime;
    if (ruleType == RuleType.MTIME) {
      // Elapsed milliseconds since the chosen timestamp. Both tests are strict, so with GT and a
      // time of 86,400,000, a file exactly one day old matches neither branch and returns false.
      currentMTime = (currentTime - fileStatus.getModificationTime());
    } else {
      currentMTime = (currentTime - fileStatus.getAccessTime());
    }
    if ((op == Operator.LT && (currentMTime < time))) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("File " + fileStatus.getPath() + " - Current "
            + ((ruleType == RuleType.MTIME) ? " age " : " access time ")
            + currentMTime + " ms. is less than configured time " + time
            + " ms.");
      }
      updateStatusForElement(true);
      return true;
    } else if ((op == Operator.GT && (currentMTime > time))) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("File " + fileStatus.getPath() + " - Current "
            + ((ruleType == RuleType.MTIME) ? " age " : " access time ")
            + currentMTime + " ms. is greater than configured time " + time
            + " ms.");
      }
      updateStatusForElement(true);
      return true;
    }
    updateStatusForElement(false);
    return false;
  }

  // Update the result attribute of the rule's xml element:
  // 1. Not set yet -> OK if accepted, otherwise NOK
  // 2. Already NOK and accepted -> POK
  // 3. Already OK and not accepted -> POK
  // 4. Already POK -> No more modification
  private void updateStatusForElement(boolean accepted) {
    if (nodeRuleElement == null) {
      return;
    }

    // A DOM element returns an empty string for a missing attribute, so the empty check below
    // covers the first file seen.
    String result = nodeRuleElement.getAttribute("result");
    if ("NOK".equals(result)) {
      if(accepted){
        nodeRuleElement.setAttribute("result", "POK");
      }
    } else if ("OK".equals(result)) {
      if (!accepted) {
        nodeRuleElement.setAttribute("result", "POK");
      }
    } else if(result == null || result.trim().isEmpty()) {
      nodeRuleElement.setAttribute("result", (accepted) ? "OK" : "NOK");
    }
  }

  @Override
  public String toString() {
    // The age is printed in milliseconds. The actions part is left empty when no actions are set.
    return "Rule [" + "age:" + time + " ms. , "
        + ((actions != null) ? actions.toString() : "") + " , operator: " + op
        + "]";
  }

  @Override
  public PolicyRule cloneRule(FileSystem fs) {
    // Used to give a separate copy whose actions are bound to another file system.
    return new TimeBasedRule(this, fs);
  }

  @Override
  public List<PolicyAction> getPolicyActions() {
    return this.actions;
  }

  @Override
  public void setPolicyActions(List<PolicyAction> policyactions) {
    // The list is kept by reference, not copied.
    this.actions = policyactions;
  }

  @Override
  public Element getXmlElement() {
    return nodeRuleElement;
  }

}
