/*
 * Loads a data-movement policy XML from the classpath and turns each policy element into
 * per-filesystem trees of rules and actions that are evaluated later. init stores the
 * configuration and output directory, then parseConfig parses the document and skips any policy
 * whose hours_allowed window excludes the current hour. For the remaining policies it reads
 * fileset globs and exclusions through getFileList and rules with their actions through getRules.
 * It then registers cloned rules under each path in a PolicyNode rooted per filesystem URI.
 * evaluatePolicies walks every root and collects the matching actions, so init must run first,
 * since the map is filled only during parsing.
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

/**
 * <p/>
 * Default Datamovement policy implementation.
 * <p/>
 * It initializes policy from default-datamovement-policy.xml.
 */
public class DefaultDataMovementPolicy implements DataMovementPolicy {
  private static final Log LOG =
      LogFactory.getLog(DefaultDataMovementPolicy.class);
  private static final String DEFAULT_POLICY_XML = "default-datamovement-policy.xml";

  /**
   * Resources are looked up through the thread's context class loader when one is set; the
   * initializer below falls back to the loader that loaded this class, so a loader is available
   * once the instance is constructed.
   */
  private ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

  {
    if (classLoader == null) {
      classLoader = DefaultDataMovementPolicy.class.getClassLoader();
    }
  }

  private Configuration config;
  private Document doc = null;
  private Path outDir = null;
  private Map<String, PolicyNode> fsVsPolicyNode = new HashMap<String, PolicyNode>(); 

  /**
   * The fs argument is not used; parsing resolves each path's own filesystem from conf. Returns
   * CONFIG_OR_INVALID_INPUT on any parse or validation failure and SUCCESS otherwise.
   */
  @Override
  public DataMovementExitStatus init(FileSystem fs, Configuration conf,
      Path outDir) {
    config = conf;
    this.outDir = outDir;
    return parseConfig();
  }

  /**
   * Builds one TimeBasedRule per rule element under the single rules element and attaches its
   * action list. Parameters are read only for actions whose needParams returns true. Validation
   * failures throw IllegalArgumentException, which parseConfig turns into CONFIG_OR_INVALID_INPUT.
   */
  private List<PolicyRule> getRules(Element policyElement) throws Exception {
    String rules = "rules";
    NodeList nodeRules = policyElement.getElementsByTagName(rules);
    validatetag(nodeRules, rules, true);

    Element rulesElem = (Element) nodeRules.item(0);
    String ruleTag = "rule";
    NodeList nodeRule =
          rulesElem.getElementsByTagName(ruleTag);
    validatetag(nodeRule, ruleTag, false);
    List<PolicyRule> ruleList = new ArrayList<PolicyRule>();
    int nodeFileNamesLen = nodeRule.getLength();
    for (int i = 0; i < nodeFileNamesLen; i++) {
      Element nodeRuleElem = (Element) nodeRule.item(i);
      NodeList node = null;
      TimeBasedRule.RuleType ruleType = null;
      // getElementsByTagName searches all descendants, not only direct children, so an age or
      // atime element nested deeper inside the rule is also counted.
      NodeList ageNode =
          nodeRuleElem.getElementsByTagName("age");
      NodeList atimeNode =
          nodeRuleElem.getElementsByTagName("atime");

      int count = 0;
      if (ageNode != null) {
        count += ageNode.getLength();
      }

      if (atimeNode != null) {
        count += atimeNode.getLength();
      }

      // A rule holding both an age and an atime element gives a count of 2 and is rejected rather
      // than having one of them chosen.
      if (count > 1) {
        throw new IllegalArgumentException(
            "Multiple age or atime element within "
                + "rule element are not allowed");
      }
      // The child element picks the rule type: age gives MTIME, atime gives ATIME, and neither
      // gives MANUAL, which has no threshold or operator.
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
        // The age text and the operator attribute are passed unparsed, and TimeBasedRule
        // interprets them.
        String age = ((Element) node.item(0)).getTextContent();
        String operator = ((Element) node.item(0)).getAttribute("operator");
        rule = new TimeBasedRule(age, operator, ruleType, nodeRuleElem);
      }

      String actionTag = "action";
      NodeList actionNode = nodeRuleElem.getElementsByTagName(actionTag);
      validatetag(actionNode, actionTag, false);

      List<PolicyAction> actionsList = new ArrayList<PolicyAction>();
      for (int j = 0; j < actionNode.getLength(); j++) {
        Element actionElem = (Element) actionNode.item(j);

        String typeTag = "type";
        NodeList actionTypeNode = actionElem.getElementsByTagName(typeTag);
        validatetag(actionTypeNode, typeTag, true);

        Element actionTypeElem = (Element) actionTypeNode.item(0);
        // The type text is trimmed and resolved by PolicyActionFactory; a null result means an
        // unknown type and aborts the whole parse.
        PolicyAction action =
            PolicyActionFactory.getPolicyAction(actionTypeElem.getTextContent()
                .trim(), config, null);
        if (action == null) {
          throw new IllegalArgumentException("Invalid action configured.");
        }

        // Each action keeps its own XML element and the output directory given to init.
        action.setXmlElement(actionElem);
        action.setOutPutDir(outDir);
        actionsList.add(action);

        if (action.needParams()) {
          String paramsTag = "params";
          NodeList paramsNode = actionElem.getElementsByTagName(paramsTag);
          validatetag(paramsNode, paramsTag, true);

          Element paramsElem = (Element) paramsNode.item(0);
          NodeList paramNode =
              paramsElem.getElementsByTagName("param");
          validatetag(paramNode, paramsTag, false);

          // If two param elements share a name, the later value wins because HashMap.put
          // overwrites the earlier one.
          Map<String, String> paramMap = new HashMap<String, String>();
          int paramNodeLen = paramNode.getLength();
          for (int k = 0; k < paramNodeLen; k++) {
            Element paramElem = (Element) paramNode.item(k);

            String param = "name";
            NodeList paramNameNode = paramElem.getElementsByTagName(param);
            validatetag(paramNameNode, param, true);

            Element paramNameElem = (Element) paramNameNode.item(0);
            String paramName = paramNameElem.getTextContent().trim();

            String paramvalue = "value";
            NodeList paramValueNode = paramElem.getElementsByTagName(paramvalue);
            validatetag(paramValueNode, paramvalue, true);

            Element paramValueElem = (Element) paramValueNode.item(0);
            String paramValue = paramValueElem.getTextContent().trim();
            paramMap.put(paramName, paramValue);
          }
          action.initParamsFromConfig(paramMap);
        }
      }
      rule.setPolicyActions(actionsList);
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
   * Rejects a missing or empty list. When checkMutilple is true it also requires exactly one
   * match, so two rules elements inside one policy fail.
   */
  private void validatetag(NodeList nodes, String tagName, boolean checkMutilple) {
    if (nodes == null || nodes.getLength() == 0) {
      throw new IllegalArgumentException("No " + tagName + " element found");
    }

    if (checkMutilple && nodes.getLength() != 1) {
      throw new IllegalArgumentException("Multiple " + tagName
          + " element within " + "policy" +  " element are not allowed");
    }
  }
  
  /**
   * Returns one FileInfo per file element of the single fileset, each holding its include patterns
   * and an optional exclusion filter. With no fileset at all, it falls back to the single path
   * /system/datamovement with an exclusion filter that has no patterns.
   */
  private List<FileInfo> getFileList(Element policyElement) {
    NodeList nodeFileSet = policyElement.getElementsByTagName("fileset");

    if (nodeFileSet == null || nodeFileSet.getLength() == 0) {
      // it means user has not specified any filelist to datamovement
      // consider as default '/system/datamovement'
      String filename = "/system/datamovement";
      List<FileInfo> fileInfos = new ArrayList<FileInfo>();
      List<String> fileList = new ArrayList<String>();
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

      // Only direct children are scanned for include names, so the name elements nested inside
      // excludes are not mistaken for include patterns.
      NodeList nodeFileNames = nodeFileElem.getChildNodes();

      if (nodeFileNames == null || nodeFileNames.getLength() == 0) {
        throw new IllegalArgumentException("No name element found within file element.");
      }

      List<String> fileList = new ArrayList<String>();
      int nodeFileNamesLen = nodeFileNames.getLength();
      for (int j = 0; j < nodeFileNamesLen; j++) {
        Node nodeFileNameNode = nodeFileNames.item(j);
        if (nodeFileNameNode == null || nodeFileNameNode.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        Element nodeFileNameElem = (Element)nodeFileNameNode;
        
        if (!nodeFileNameElem.getTagName().equals("name")) continue;

        String fileNamePattern = nodeFileNameElem.getTextContent().trim();
        URI uri = new Path(fileNamePattern).toUri();
        if (uri.getScheme() == null && uri.getAuthority() == null
            && !uri.getPath().startsWith("/")) {
          throw new IllegalArgumentException(
              "Glob path pattern should start from the '/' for pattern "
                  + fileNamePattern);
        }

        try {
          // Compiling here only checks the glob syntax; the compiled pattern is discarded, and the
          // raw string is what gets stored.
          GlobPattern.compile(fileNamePattern);
        } catch (PatternSyntaxException e) {
          throw new IllegalArgumentException(
              "Invalid glob pattern for filename " + fileNamePattern);
        }
        fileList.add(fileNamePattern);
      }

      if (fileList.isEmpty()) {
        throw new IllegalArgumentException("No name element found within file element.");
      }

      // The filter stays null when the file element has no excludes, unlike the default fileset
      // case, which supplies an empty filter.
      GlobPathExclusionFilter filter = null;
      NodeList nodeFileExcludes = nodeFileElem.getElementsByTagName("excludes");
      if (nodeFileExcludes != null && nodeFileExcludes.getLength() != 0) {
        if (nodeFileExcludes.getLength() != 1) {
          throw new IllegalArgumentException(
              "Multiple excludes tag within a file tag are not allowed.");
        }

        Element fileExcludesElem = (Element) nodeFileExcludes.item(0);
        NodeList excludeFileNames =
            fileExcludesElem.getElementsByTagName("name");
        if (excludeFileNames == null || excludeFileNames.getLength() == 0) {
          throw new IllegalArgumentException("No name"
              + " element found within " + "excludes element.");
        }

        int excludeNamesLen = excludeFileNames.getLength();
        filter = new GlobPathExclusionFilter();
        for (int j = 0; j < excludeNamesLen; j++) {
          Element nodeFileNameElem = (Element) excludeFileNames.item(j);
          String excludeFileName = nodeFileNameElem.getTextContent().trim();
          try {
            // Each exclude pattern is stored compiled, together with its source text.
            filter.addPattern(new GlobPattern(excludeFileName), excludeFileName);
          } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException("Invalid exclude file pattern "
                + excludeFileName);
          }
        }
      }

      fileInfos.add(new FileInfo(fileList, filter));
    }
    return fileInfos;
  }

  private DataMovementExitStatus parseConfig() {
    return parseConfig(DEFAULT_POLICY_XML);
  }

  /**
   * Package-visible so tests can parse another resource name. Policies registered before a failure
   * stay in fsVsPolicyNode even though the call then returns CONFIG_OR_INVALID_INPUT.
   */
  @VisibleForTesting
  DataMovementExitStatus parseConfig(String confFileName) {
    LOG.info("Parsing config file " + confFileName);
    DocumentBuilderFactory docBuilderFactory =
        DocumentBuilderFactory.newInstance();
    // These parser settings drop comments and switch off external entity loading and entity
    // expansion before the builder is created.
    docBuilderFactory.setIgnoringComments(true);
    DocumentBuilder builder = null;
    try {
      // Do not resolve external entities while parsing the policy file.
      docBuilderFactory.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
      docBuilderFactory.setExpandEntityReferences(false);
      builder = docBuilderFactory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      LOG.error("Unable to parse " + confFileName, e);
      return DataMovementExitStatus.CONFIG_OR_INVALID_INPUT;
    }

    // The resource is sought first through the loader captured at construction, then through the
    // current thread's context loader, which may be different if the thread changed.
    URL confURL = classLoader.getResource(confFileName);
    if (confURL == null) {
      confURL =
          Thread.currentThread().getContextClassLoader().getResource(confFileName);
    }

    if (confURL == null) {
      LOG.error("Cannot find " + confFileName + " in classpath.");
      return DataMovementExitStatus.CONFIG_OR_INVALID_INPUT;
    }

    // try-with-resources closes the classpath stream on every path out of this block, including
    // the early returns.
    try (InputStream is = confURL.openStream();) {
      try {
        doc = builder.parse(is);
      } catch (IOException | SAXException e1) {
        LOG.error("Unable to parse " + confFileName, e1);
        return DataMovementExitStatus.CONFIG_OR_INVALID_INPUT;
      }

      // Policies are handled in document order and independently of each other; each gets a result
      // attribute of SKP or OK on the kept Document.
      NodeList policyList = doc.getElementsByTagName("policy");
      if (policyList != null) {
        int policyLen = policyList.getLength();
        for (int i = 0; i < policyLen; i++) {
          Node policyNode = policyList.item(i);
          Element policyElement = (Element) policyNode;
          
          // First Check Allowed hours.
          // Check if execution is allowed during current hour :
          String hrsAllowed = policyElement.getAttribute("hours_allowed");
          // Uses the hour of day in the default time zone: with 9-17, runs from 9:00 up to 17:59
          // proceed, while a run at 18:05 marks the policy SKP and moves on. Malformed hours text
          // throws and aborts the whole parse.
          if (null != hrsAllowed && !hrsAllowed.trim().isEmpty()) {
            Set<Integer> parsedHours = parseHours(hrsAllowed);
            int currentHr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (!parsedHours.contains(currentHr)) {
              
              LOG.info("Skipped policy as hours allowed validation failed : \n" + nodeToString(policyNode));
              policyElement.setAttribute("result", PolicyRule.RESULT.SKP.getValue());
              continue; // run next policy.
            }
          }
          
          // Current time is allowed or no validation at policy level for
          // hours_allowed, set result attribute, proceed to next step.
          policyElement.setAttribute("result", PolicyRule.RESULT.OK.getValue());
          
          // An absent or blank idempotent attribute means true. Only the exact strings true and
          // false are accepted, so TRUE or a value with surrounding spaces throws.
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
          List<FileInfo> fileInfos = getFileList(policyElement);
          if (!fileInfos.isEmpty()) {
            // Rules are parsed once per policy and cloned per path, so each path's node gets its
            // own rule instances bound to that path's filesystem.
            List<PolicyRule> rules = getRules(policyElement);
            for (FileInfo fileInfo : fileInfos) {
              for (String fileName : fileInfo.getFileNames()) {
                Path path = new Path(fileName);
                URI uri = path.toUri();
                
                String fsURI = null;
                if (uri.getScheme() != null && uri.getAuthority() != null) {
                  fsURI = uri.getScheme() + "://" + uri.getAuthority();
                } else if (uri.getScheme() != null) {
                  fsURI = path.getFileSystem(config).getUri().toString();
                } else {
                  fsURI = config.get("fs.defaultFS", "file:///");
                }
                
                PolicyNode root = fsVsPolicyNode.get(fsURI.trim());
                FileSystem fs = path.getFileSystem(config);
                if (root == null) {
                  // A filesystem's tree is created the first time one of its paths appears and is
                  // reused for every later path on the same key.
                  root = new PolicyNode("", true, fs);
                  fsVsPolicyNode.put(fsURI.trim(), root);
                }
                List<PolicyRule> clonedRules = cloneRules(rules, fs);
                // Only the path part of the URI goes into the tree; the filesystem identity lives
                // in the map key.
                root.addPolicy(uri.getPath(),
                    fileInfo.getExcludeFilter(), clonedRules, isIdempotent);
              }
            }
          }
        }
      }
    } catch (RuntimeException re) {
      // Validation errors from getRules, getFileList and parseHours arrive here as
      // IllegalArgumentException.
      LOG.error("Unable to parse " + confFileName, re);
      return DataMovementExitStatus.CONFIG_OR_INVALID_INPUT;
    } catch (Exception e) {
      // Covers checked failures such as IOException from opening the stream or resolving a path's
      // filesystem, and anything declared by getRules.
      LOG.error("Unable to parse " + confFileName, e);
      return DataMovementExitStatus.CONFIG_OR_INVALID_INPUT;
    }
    
    return DataMovementExitStatus.SUCCESS;
  }

  /**
   * Serializes a node for log output, indented and without an XML declaration. On a transformer
   * error it returns whatever was written before the failure.
   */
  private static String nodeToString(Node node) {
    StringWriter sw = new StringWriter();
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.transform(new DOMSource(node), new StreamResult(sw));
    } catch (TransformerException te) {
      LOG.error("nodeToString transformer exception for Node : " + node.getLocalName(), te);
    }
    return sw.toString();
  }

  private List<PolicyRule> cloneRules(List<PolicyRule> rules, FileSystem fs) {
    List<PolicyRule> policyRules = new ArrayList<PolicyRule>();
    for (PolicyRule rule : rules) {
      policyRules.add(rule.cloneRule(fs));
    }
    return policyRules;
  }

  /**
   * Returns only the tree stored under the untrimmed fs.defaultFS value, which is where paths
   * without a scheme are registered.
   */
  @VisibleForTesting
  PolicyNode getRoot() {
    return fsVsPolicyNode.get(config.get("fs.defaultFS", "file:///"));
  }

  /**
   * Appends matched actions from every filesystem's tree into one list. The order across
   * filesystems follows HashMap iteration and is therefore unspecified.
   */
  @Override
  public List<PolicyAction> evaluatePolicies() throws Exception {
    List<PolicyAction> actions = new ArrayList<PolicyAction>();
    for (Map.Entry<String, PolicyNode> entry : fsVsPolicyNode.entrySet()) {
      LOG.info("Applying rules for " + entry.getKey());
      PolicyNode root = entry.getValue();
      root.matchPolicy(actions);
    }
    return actions;
  }
  
  /**
   * Parses comma-separated single hours and inclusive ranges: 1,5-7 gives {1,5,6,7}. Entries are
   * not trimmed, so 1, 5 fails on the leading space, and the NumberFormatException is rewrapped as
   * IllegalArgumentException. 7-5 fails because the start exceeds the end, and 1-2-3 fails with
   * three parts.
   */
  private Set<Integer> parseHours(String hourText) throws IllegalArgumentException {
    final String errorMsg = "Invalid hours Range : " + hourText;
    try {
      Set<Integer> parsedHours = new HashSet<Integer>();
      String[] hourRanges = hourText.trim().split(",");
      for (String hourRangeString : hourRanges) {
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
          int value1 = Integer.parseInt(hoursRange[0]);
          int value2 = Integer.parseInt(hoursRange[1]);
          if (!isValidHour(value1) || !isValidHour(value2) || value1 > value2) {
            throw new IllegalArgumentException(errorMsg);
          }
          for (int i = value1; i <= value2; i++) {
            parsedHours.add(i);
          }
        }
      }
      return parsedHours;
    } catch (NumberFormatException exception) {
      throw new IllegalArgumentException(errorMsg, exception);
    }
  }

  /**
   * 0 to 23 inclusive, the same range as Calendar.HOUR_OF_DAY.
   */
  private boolean isValidHour(Integer value) {
    if (value >= 0 && value <= 23) {
      return true;
    }
    return false;
  }

  /**
   * Returns the parsed document with the result attributes added by parseConfig. It is null until
   * a parse has read the XML.
   */
  @Override
  public Document getXmlDocument() {
    return doc;
  }

}
