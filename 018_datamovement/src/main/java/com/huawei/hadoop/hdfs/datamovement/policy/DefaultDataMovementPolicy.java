/*
 * Reads the data movement policy XML from the classpath and turns each policy element into rules
 * and actions stored per file system. init records the configuration and output directory and
 * parses the document. For every policy with no hours_allowed, or one that includes the current
 * hour, it reads the file name patterns, exclusions, time-based rules and their actions and
 * attaches them under a PolicyNode root keyed by file system URI. evaluatePolicies then asks each
 * root to match its policies and gathers the resulting actions into one list. Each policy element
 * gets a result attribute in the parsed document, which getXmlDocument exposes, and each action
 * keeps its own element so it can report its outcome there.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.google.common.annotations.VisibleForTesting;
import com.google.re2j.PatternSyntaxException;
import com.huawei.hadoop.hdfs.datamovement.DataMovementExitStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.GlobPattern;
import org.apache.hadoop.fs.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DefaultDataMovementPolicy implements DataMovementPolicy {

  /**
   * The field initializer has already set classLoader to the thread's context loader; this class's
   * own loader is used only when that is null.
   */
  public DefaultDataMovementPolicy() {
    if (classLoader == null) {
      classLoader = DefaultDataMovementPolicy.class.getClassLoader();
    }
    this.doc = null;
    this.outDir = null;
    this.fsVsPolicyNode = new HashMap<String, PolicyNode>();
  }

  /** Logger. */
  private static final Log LOG = LogFactory
      .getLog(DefaultDataMovementPolicy.class);

  /** Standard XML configuration file. */
  private static final String DEFAULT_POLICY_XML =
      "default-datamovement-policy.xml";

  /** Class loader to use when loading resources. */
  private ClassLoader classLoader =
      Thread.currentThread().getContextClassLoader();

  /** The hadoop configuration. */
  private Configuration config;

  /** The XML document describing the policy. */
  private Document doc;

  private Path outDir;

  private Map<String, PolicyNode> fsVsPolicyNode;

  /**
   * Must run before evaluatePolicies, since it stores conf and outDirGiven, which parsing reads
   * when resolving file systems and building actions; failures come back as
   * CONFIG_OR_INVALID_INPUT rather than as exceptions.
   */
  @Override
  public DataMovementExitStatus init(FileSystem fileSystem, Configuration conf,
      Path outDirGiven) {
    this.config = conf;
    this.outDir = outDirGiven;
    return parseConfig();
  }

  /**
   * Requires exactly one rules element and at least one rule. Each rule becomes a TimeBasedRule:
   * an age element gives an MTIME rule, an atime element gives an ATIME rule, and neither gives a
   * MANUAL rule built from the rule element alone. The text and operator attribute of the time
   * element are passed on, and every action under the rule is attached to it.
   */
  private List<PolicyRule> getRules(Element policyElement) throws Exception {
    String rules = "rules";
    NodeList nodeRules = policyElement.getElementsByTagName(rules);
    validatetag(nodeRules, rules, true);

    Element rulesElem = (Element) nodeRules.item(0);
    String ruleTag = "rule";
    NodeList nodeRule = rulesElem.getElementsByTagName(ruleTag);
    validatetag(nodeRule, ruleTag, false);

    List<PolicyRule> ruleList = new ArrayList<PolicyRule>();
    int nodeFileNamesLen = nodeRule.getLength();
    for (int i = 0; i < nodeFileNamesLen; i++) {
      Element nodeRuleElem = (Element) nodeRule.item(i);

      // Parse for both age and atime, multiple rules are not allowed
      NodeList node = null;

      TimeBasedRule.RuleType ruleType = null;
      NodeList ageNode = nodeRuleElem.getElementsByTagName("age");
      NodeList atimeNode = nodeRuleElem.getElementsByTagName("atime");
      int count = 0;
      // Rejects a rule that holds an age and an atime element together, or two of either, before
      // the type is chosen below.
      updateCount(ageNode, atimeNode, count);

      if (ageNode != null && ageNode.getLength() == 1) {
        node = ageNode;
        ruleType = TimeBasedRule.RuleType.MTIME;
      } else if (atimeNode != null && atimeNode.getLength() == 1) {
        node = atimeNode;
        ruleType = TimeBasedRule.RuleType.ATIME;
      } else {
        ruleType = TimeBasedRule.RuleType.MANUAL;
      }

      TimeBasedRule rule = null;

      if (ruleType == TimeBasedRule.RuleType.MANUAL) {
        rule = new TimeBasedRule(ruleType, nodeRuleElem);
      } else {
        if (node != null) {
          String age = ((Element) node.item(0)).getTextContent();
          String operator =
              ((Element) node.item(0)).getAttribute("operator");
          rule = new TimeBasedRule(age, operator, ruleType, nodeRuleElem);
        }
      }

      String actionTag = "action";
      NodeList actionNode = nodeRuleElem.getElementsByTagName(actionTag);
      validatetag(actionNode, actionTag, false);

      List<PolicyAction> actionsList = new ArrayList<PolicyAction>();

      act(actionNode, actionsList);

      if (rule != null) {
        rule.setPolicyActions(actionsList);
      }

      ruleList.add(rule);
    }
    for (PolicyRule rule : ruleList) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(rule);
      }
    }
    return ruleList;
  }

  /**
   * The sum is checked inside this method; for example, one age plus one atime gives 2 and throws.
   */
  private void updateCount(NodeList ageNode, NodeList atimeNode, int count) {
    if (ageNode != null) {
      count += ageNode.getLength();
    }

    if (atimeNode != null) {
      count += atimeNode.getLength();
    }

    if (count > 1) {
      throw new IllegalArgumentException(
          "Multiple age or atime element within rule element are not allowed");
    }
  }

  /**
   * Builds a PolicyAction for each action element from the trimmed text of its single type element
   * through PolicyActionFactory, rejecting unknown types, and wires in the element and output
   * directory before any params are read.
   */
  private void act(NodeList actionNode, List<PolicyAction> actionsList)
      throws Exception {

    for (int j = 0; j < actionNode.getLength(); j++) {
      Element actionElem = (Element) actionNode.item(j);

      // Acquire action type for particular action
      String typeTag = "type";
      NodeList actionTypeNode = actionElem.getElementsByTagName(typeTag);
      validatetag(actionTypeNode, typeTag, true);

      Element actionTypeElem = (Element) actionTypeNode.item(0);

      PolicyAction action =
          PolicyActionFactory.getPolicyAction(actionTypeElem.getTextContent()
              .trim(), config, null);
      if (action == null) {
        throw new IllegalArgumentException("Invalid action configured.");
      }
      // Set the element for the action, action might use to
      // add or remove the details during
      // movement effective path
      action.setXmlElement(actionElem);
      action.setOutPutDir(outDir);
      actionsList.add(action);

      // Parse for param values for particular action
      if (action.needParams()) {
        String paramsTag = "params";
        NodeList paramsNode = actionElem.getElementsByTagName(paramsTag);
        validatetag(paramsNode, paramsTag, true);

        Element paramsElem = (Element) paramsNode.item(0);

        NodeList paramNode = paramsElem.getElementsByTagName("param");
        validatetag(paramNode, "param", false);

        Map<String, String> paramMap = new HashMap<String, String>();
        int paramNodeLen = paramNode.getLength();
        for (int k = 0; k < paramNodeLen; k++) {
          Element paramElem = (Element) paramNode.item(k);

          // Parse for param name
          String param = "name";
          NodeList paramNameNode = paramElem.getElementsByTagName(param);
          validatetag(paramNameNode, param, true);

          Element paramNameElem = (Element) paramNameNode.item(0);
          String paramName = paramNameElem.getTextContent().trim();

          // Parse for param value
          String paramvalue = "value";
          NodeList paramValueNode = paramElem.getElementsByTagName(paramvalue);
          validatetag(paramValueNode, paramvalue, true);

          Element paramValueElem = (Element) paramValueNode.item(0);
          String paramValue = paramValueElem.getTextContent().trim();

          paramMap.put(paramName, paramValue);
        }
        // Store the param name-value pair as a map for action, so that can be
        // retrieved action class in case of requirement
        action.initParamsFromConfig(paramMap);

      }
    }

  }

  /**
   * Throws when the list is null or empty; with checkMultiple it also demands exactly one match.
   * getElementsByTagName searches all descendants, so nested elements with the same tag count too.
   */
  private void validatetag(NodeList nodes, String tagName,
      boolean checkMultiple) {
    if (nodes == null || nodes.getLength() == 0) {
      throw new IllegalArgumentException("No " + tagName + " element found");
    }
    if (checkMultiple) {
      if (nodes.getLength() != 1) {
        throw new IllegalArgumentException("Multiple " + tagName
            + " element within policy element are not allowed");
      }
    }
  }

  /**
   * Without a fileset, the policy covers the single path /system/datamovement with an empty
   * exclusion filter. Otherwise only one fileset is allowed, each file element becomes one
   * FileInfo of its name patterns plus its exclusion filter, and a file with no usable name
   * throws.
   */
  private List<FileInfo> getFileList(Element policyElement) {

    NodeList nodeFileSet = policyElement.getElementsByTagName("fileset");

    if (nodeFileSet == null || nodeFileSet.getLength() == 0) {
      String filename = "/system/datamovement";
      List<FileInfo> fileInfos = new ArrayList<FileInfo>();
      List<String> fileList;
      fileList = new ArrayList<String>();
      fileList.add(filename);
      fileInfos.add(new FileInfo(fileList, new GlobPathExclusionFilter()));

      return fileInfos;
    }

    if (nodeFileSet.getLength() != 1) {
      throw new IllegalArgumentException(
          "Multiple fileset tags within a policy tag are not allowed");
    }

    Element fileSetElem = (Element) nodeFileSet.item(0);
    NodeList nodeFiles = fileSetElem.getElementsByTagName("file");
    if (nodeFiles == null || nodeFiles.getLength() == 0) {
      throw new IllegalArgumentException(
          "No file element found within fileset element.");
    }

    List<FileInfo> fileInfos = new ArrayList<FileInfo>();
    int nodeFilesLen = nodeFiles.getLength();
    for (int i = 0; i < nodeFilesLen; i++) {
      Element nodeFileElem = (Element) nodeFiles.item(i);
      // Only direct children are scanned for name, so the name elements nested inside excludes do
      // not end up in the file list.
      NodeList nodeFileNames = nodeFileElem.getChildNodes();
      if (nodeFileNames == null || nodeFileNames.getLength() == 0) {
        throw new IllegalArgumentException(
            "No name element found within file element.");
      }

      List<String> fileList = new ArrayList<String>();
      int nodeFileNamesLen = nodeFileNames.getLength();
      for (int j = 0; j < nodeFileNamesLen; j++) {
        Node nodeFileNameNode = nodeFileNames.item(j);
        addInFileList(nodeFileNameNode, fileList);
      }

      if (fileList.isEmpty()) {
        throw new IllegalArgumentException(
            "No name element found within file element.");
      }

      NodeList nodeFileExcludes = nodeFileElem.getElementsByTagName("excludes");
      GlobPathExclusionFilter filter =
          checkExcludesAndUpdatePattern(nodeFileExcludes);
      fileInfos.add(new FileInfo(fileList, filter));
    }

    return fileInfos;
  }

  /**
   * A missing excludes element yields an empty filter; a single excludes element must hold at
   * least one name, and more than one excludes element throws.
   */
  private GlobPathExclusionFilter checkExcludesAndUpdatePattern(
      NodeList nodeFileExcludes) {
    GlobPathExclusionFilter filter = new GlobPathExclusionFilter();
    if (nodeFileExcludes == null || nodeFileExcludes.getLength() == 0) {
      return filter;
    }

    if (nodeFileExcludes.getLength() != 1) {
      throw new IllegalArgumentException(
          "Multiple excludes tag within a file tag are not allowed.");
    }

    Element fileExcludesElem = (Element) nodeFileExcludes.item(0);
    NodeList excludeFileNames = fileExcludesElem.getElementsByTagName("name");
    if (excludeFileNames == null || excludeFileNames.getLength() == 0) {
      throw new IllegalArgumentException(
          "No name element found within excludes element.");
    }

    int excludeNamesLen = excludeFileNames.getLength();
    addPatternInFilter(excludeFileNames, excludeNamesLen, filter);
    return filter;
  }

  /**
   * Each trimmed name is compiled as a GlobPattern and stored with its text; a syntax error is
   * rethrown as IllegalArgumentException naming the pattern.
   */
  private void addPatternInFilter(NodeList excludeFileNames,
      int excludeNamesLen, GlobPathExclusionFilter filter) {
    for (int j = 0; j < excludeNamesLen; j++) {
      Element nodeFileNameElem = (Element) excludeFileNames.item(j);

      String excludeFileName = nodeFileNameElem.getTextContent().trim();
      try {
        filter.addPattern(new GlobPattern(excludeFileName), excludeFileName);
      } catch (PatternSyntaxException e) {
        throw new IllegalArgumentException("Invalid exclude file pattern "
            + excludeFileName);
      }
    }
  }

  /**
   * Non-element children such as whitespace text, and elements other than name, are ignored.
   */
  private void addInFileList(Node nodeFileNameNode, List<String> fileList) {
    if (nodeFileNameNode != null
        && nodeFileNameNode.getNodeType() == Node.ELEMENT_NODE) {
      Element nodeFileNameElem = (Element) nodeFileNameNode;
      if (nodeFileNameElem.getTagName().equals("name")) {
        String fileNamePattern = nodeFileNameElem.getTextContent().trim();
        Path path = new Path(fileNamePattern);
        URI uri = path.toUri();
        if (uri.getScheme() == null && uri.getAuthority() == null
            && !uri.getPath().startsWith("/")) {
          throw new IllegalArgumentException(
              "Glob path pattern should start from the '/' for pattern "
                  + fileNamePattern);
        }
        try {
          // Compiled only to check the syntax; the raw trimmed text is what gets stored.
          GlobPattern.compile(fileNamePattern);
        } catch (PatternSyntaxException e) {
          throw new IllegalArgumentException(
              "Invalid glob pattern for filename " + fileNamePattern);
        }
        fileList.add(fileNamePattern);
      }
    }

  }

  private DataMovementExitStatus parseConfig() {
    return parseConfig(DEFAULT_POLICY_XML);
  }

  /**
   * Method to perform the actual parsing of an XML file.
   * 
   * @param confFileName
   *          The XML file to parse.
   */
  @VisibleForTesting
  DataMovementExitStatus parseConfig(String confFileName) {
    // Any failure is logged and returned as CONFIG_OR_INVALID_INPUT: parser setup, a missing
    // resource, reading, XML errors, or the IllegalArgumentExceptions raised while reading
    // policies. Policies read before a failure remain in fsVsPolicyNode.
    LOG.info("Parsing config file " + confFileName);
    DocumentBuilderFactory docBuilderFactory =
        DocumentBuilderFactory.newInstance();

    DocumentBuilder builder = null;
    try {
      // Turns on secure processing and refuses DOCTYPE declarations and external entities in the
      // policy file.
      docBuilderFactory.setFeature(
          "http://javax.xml.XMLConstants/feature/secure-processing", true);
      docBuilderFactory.setAttribute(
          "http://javax.xml.XMLConstants/property/accessExternalDTD", "");
      docBuilderFactory.setAttribute(
          "http://javax.xml.XMLConstants/property/accessExternalSchema", "");
      docBuilderFactory.setFeature(
          "http://apache.org/xml/features/disallow-doctype-decl", true);
      docBuilderFactory.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
      docBuilderFactory.setIgnoringComments(true);
      builder = docBuilderFactory.newDocumentBuilder();

    } catch (ParserConfigurationException e) {
      LOG.error("Unable to parse " + confFileName, e);
      return DataMovementExitStatus.CONFIG_OR_INVALID_INPUT;
    }
    // Looks up the file with the chosen loader first, then with the current thread's context
    // loader.
    URL confURL = classLoader.getResource(confFileName);
    if (confURL == null) {
      confURL =
          Thread.currentThread().getContextClassLoader()
              .getResource(confFileName);
    }

    if (confURL == null) {
      LOG.error("Cannot find " + confFileName + " in classpath.");
      return DataMovementExitStatus.CONFIG_OR_INVALID_INPUT;
    }

    try (InputStream is = confURL.openStream()) {
      doc = builder.parse(is);

      // doc is assigned before policies are read, so getXmlDocument returns the document even when
      // a later policy fails.
      NodeList policyList = doc.getElementsByTagName("policy");
      if (policyList != null) {
        policyElementAttrs(policyList);
      }
    } catch (IOException | SAXException e) {
      LOG.error("Unable to parse " + confFileName, e);
      return DataMovementExitStatus.CONFIG_OR_INVALID_INPUT;
    } catch (RuntimeException re) {
      LOG.error("Unable to parse " + confFileName, re);
      return DataMovementExitStatus.CONFIG_OR_INVALID_INPUT;
    } catch (Exception e) {
      LOG.error("Unable to parse " + confFileName, e);
      return DataMovementExitStatus.CONFIG_OR_INVALID_INPUT;
    }
    return DataMovementExitStatus.SUCCESS;
  }

  /**
   * Policies are handled in document order. A policy whose hours_allowed omits the current hour is
   * logged, marked SKP and skipped without reading its files or rules; the rest are marked OK and
   * registered.
   */
  private void policyElementAttrs(NodeList policyList) throws Exception,
      IOException {
    int policyLen = policyList.getLength();
    for (int i = 0; i < policyLen; i++) {
      Node policyNode = policyList.item(i);
      Element policyElement = (Element) policyNode;
      String hrsAllowed = policyElement.getAttribute("hours_allowed");
      if (hrsAllowed != null && !hrsAllowed.trim().isEmpty()) {
        Set<Integer> parsedHours = new HashSet<Integer>();
        parsedHours = parseHours(hrsAllowed, parsedHours);
        // For example, hours_allowed 1,3-5 gives {1,3,4,5}, so the policy runs during hour 4 and
        // is skipped during hour 2. HOUR_OF_DAY is taken in the JVM's default time zone.
        int currentHr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (!parsedHours.contains(currentHr)) {
          LOG.info("Skipped policy as hours allowed validation failed : \n"
              + nodeToString(policyNode));
          policyElement.setAttribute("result", PolicyRule.RESULT.SKP.getValue());
          continue;
        }
      }
      policyElement
          .setAttribute("result", PolicyRule.RESULT.OK.getValue());

      // Defaults to true when absent or blank; only the exact strings true and false are accepted,
      // so True throws.
      String idempotent = policyElement.getAttribute("idempotent");
      boolean isIdempotent = true;
      if (idempotent != null && !idempotent.trim().isEmpty()) {
        if ("true".equals(idempotent)) {
          isIdempotent = true;
        } else if ("false".equals(idempotent)) {
          isIdempotent = false;
        } else {
          throw new IllegalArgumentException(
              "idempotent attribute value should be true or false");
        }
      }

      // getFileList either throws or returns at least one FileInfo, so rules are always read here.
      List<FileInfo> fileInfos = getFileList(policyElement);
      if (!fileInfos.isEmpty()) {
        List<PolicyRule> rules = getRules(policyElement);
        eachFileInfo(isIdempotent, fileInfos, rules);
      }
    }
  }

  /**
   * Registers every file name pattern under the root of its file system, creating the root on
   * first use. Each pattern gets its own rule list from cloneRule for that file system, along with
   * the file's exclusion filter, and only the path part of the URI is passed to addPolicy.
   */
  private void eachFileInfo(boolean isIdempotent, List<FileInfo> fileInfos,
      List<PolicyRule> rules) throws IOException {
    for (FileInfo fileInfo : fileInfos) {
      for (String fileName : fileInfo.getFileNames()) {
        Path path = new Path(fileName);
        URI uri = path.toUri();

        String fsURI = null;
        if (uri.getScheme() != null && uri.getAuthority() != null) {
          fsURI = uri.getScheme() + "://" + uri.getAuthority();
        } else if (uri.getScheme() != null) {
          fsURI = path.getFileSystem(this.config).getUri().toString();
        } else {
          fsURI = this.config.get("fs.defaultFS", "file:///");
        }
        PolicyNode root = this.fsVsPolicyNode.get(fsURI.trim());
        FileSystem fs = path.getFileSystem(this.config);
        if (root == null) {
          root = new PolicyNode("", true, fs);
          this.fsVsPolicyNode.put(fsURI.trim(), root);
        }
        List<PolicyRule> clonedRules = cloneRules(rules, fs);
        root.addPolicy(uri.getPath(), fileInfo.getExcludeFilter(),
            clonedRules, isIdempotent);
      }
    }
  }

  /**
   * Serialises a node as indented XML without a declaration for the skip log; a transform error is
   * logged and whatever was written so far is returned.
   */
  private static String nodeToString(Node node) {
    StringWriter sw = new StringWriter();
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.transform(new DOMSource(node), new StreamResult(sw));
    } catch (TransformerException te) {
      LOG.error("nodeToString transformer exception for Node : "
          + node.getLocalName(), te);
    }
    return sw.toString();
  }

  /**
   * Calls cloneRule with the target file system on each rule, so every registered path gets a list
   * of its own.
   */
  private List<PolicyRule> cloneRules(List<PolicyRule> rules, FileSystem fs) {
    List<PolicyRule> policyRules = new ArrayList<PolicyRule>();
    for (PolicyRule rule : rules) {
      policyRules.add(rule.cloneRule(fs));
    }
    return policyRules;
  }

  @VisibleForTesting
  PolicyNode getRoot() {
    return this.fsVsPolicyNode.get(this.config.get("fs.defaultFS", "file:///"));
  }

  /**
   * Each root appends its matches to one shared list; roots are visited in HashMap order, which is
   * unspecified.
   */
  @Override
  public List<PolicyAction> evaluatePolicies() throws Exception {
    List<PolicyAction> actions = new ArrayList<PolicyAction>();
    for (Map.Entry<String, PolicyNode> entry : this.fsVsPolicyNode.entrySet()) {
      LOG.info("Applying rules for " + entry.getKey());
      PolicyNode root = entry.getValue();
      root.matchPolicy(actions);
    }
    return actions;
  }

  /**
   * @param hourText
   *            comma separated string which consists of either single hour or
   *            hour range (single or ranges can be combined in hourText)
   * @param parsedHours
   *            parsed hours to add to.
   * @return the set of parsed hours.
   * @throws IllegalArgumentException
   *             Throws exception if input is invalid.
   */
  private Set<Integer> parseHours(String hourText, Set<Integer> parsedHours)
      throws IllegalArgumentException {
    // Splits on commas only after trimming the whole string, so a space after a comma reaches
    // Integer.parseInt and fails. Every NumberFormatException becomes an IllegalArgumentException
    // carrying the full text.
    String errorMsg = "Invalid hours Range : " + hourText;
    try {
      String[] hourRanges = hourText.trim().split(",");
      addParsedHours(errorMsg, hourRanges, parsedHours);
      return parsedHours;
    } catch (NumberFormatException exception) {
      throw new IllegalArgumentException(errorMsg, exception);
    }
  }

  private void addParsedHours(String errorMsg, String[] hourRanges,
      Set<Integer> parsedHours) {
    for (String hourRangeString : hourRanges) {

      // A single value adds one hour and a-b adds a range. A leading dash such as -5 splits into
      // an empty first part that fails parsing, 1-2-3 has three parts and throws, and 8- drops its
      // empty trailing part and counts as hour 8.
      String[] hoursRange = hourRangeString.split("-");
      if (hoursRange.length > 2 || hoursRange.length == 0) {
        throw new IllegalArgumentException(errorMsg);
      }
      if (hoursRange.length == 1) {
        int value = Integer.parseInt(hoursRange[0]);
        if (!isValidHour(value)) {
          throw new IllegalArgumentException(errorMsg);
        }
        parsedHours.add(value);
      } else if (hoursRange.length == 2) {
        addHourRange(errorMsg, hoursRange, parsedHours);
      }
    }
  }

  /**
   * Both ends are inclusive, must lie between 0 and 23, and the start must not come after the end:
   * 3-5 adds 3, 4 and 5, while 22-2 throws, so a window cannot wrap past midnight.
   */
  private void addHourRange(String errorMsg, String[] hoursRange,
      Set<Integer> parsedHours) {
    int startHour = Integer.parseInt(hoursRange[0]);
    int endHour = Integer.parseInt(hoursRange[1]);
    if (!isValidHour(startHour) || !isValidHour(endHour) || startHour > endHour) {
      throw new IllegalArgumentException(errorMsg);
    }
    for (int i = startHour; i <= endHour; i++) {
      parsedHours.add(i);
    }
  }

  private boolean isValidHour(Integer value) {
    if (value < 0 || value > 23) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Null until a policy file has been parsed; the returned document carries the result attributes
   * written on policy elements during parsing and by actions on their own elements.
   */
  @Override
  public Document getXmlDocument() {
    return this.doc;
  }
}
