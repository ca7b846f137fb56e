/*
 * Builds a tree of policy paths, one node per path component, then walks the file system under
 * each leaf and hands matching files to rule actions. addPolicy splits a policy path and creates
 * or reuses child nodes down to the last component, which becomes a leaf holding an exclusion
 * filter and rules. matchPolicy visits children before the node itself. A leaf globs its path,
 * descends into directories and offers each file to its rules unless a deeper leaf policy covers
 * that file. Actions that collected paths are added to the caller's list, and rules or actions
 * with nothing to do get a SKIPPED result in their XML element.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.w3c.dom.Element;

/**
 * Policy node is a complete path or a wildcard path.
 * 
 */
public class PolicyNode {

  private static final Log LOG = LogFactory.getLog(PolicyNode.class);

  private final Path path;
  private final FileSystem fs;
  /**
   * Set only by setExcludeFilterAndRules; rules and exclusionFilter are read only on leaf nodes.
   */
  private boolean isLeaf = false;
  private Map<Path, PolicyNode> children;
  /**
   * Count of parts from splitting this node's path on "/", which is also the index of the next
   * component below it in a split file path; "/a/b" splits to ["", "a", "b"], so 3.
   */
  private int pathIndex = 0;
  private List<PolicyRule> rules;
  private PathFilter exclusionFilter;
  private boolean isIdempotent;

  public static final String RESULT_ATTRIBUTE = "result";

  /**
   * Accepts every path; used when a policy gives no exclusion filter, so listStatus and globStatus
   * always receive a filter.
   */
  @VisibleForTesting
  static final PathFilter DUMMY_FILTER = new PathFilter() {
    public boolean accept(Path file) {
      return true;
    }
  };

  /**
   * An empty prefix makes the root, with a null path and pathIndex 0.
   */
  PolicyNode(String prefix, boolean idempotent, FileSystem fs) {
    if (!prefix.isEmpty()) {
      Path tempPath = new Path(prefix);
      path = Path.getPathWithoutSchemeAndAuthority(tempPath);
      pathIndex = path.toString().split("/").length;
    } else {
      path = null;
    }
    children = new HashMap<Path, PolicyNode>();
    this.isIdempotent = idempotent;
    this.fs = fs;
  }

  public Path getPath() {
    return path;
  }

  @VisibleForTesting
  Map<Path, PolicyNode> getChildren() {
    return children;
  }

  public void setExcludeFilterAndRules(PathFilter filter, List<PolicyRule> listRules) {
    this.rules = listRules;
    if (filter == null) {
      this.exclusionFilter = DUMMY_FILTER;
    } else {
      this.exclusionFilter = filter;
    }
    isLeaf = true;
  }

  public List<PolicyRule> getRules() {
    return this.rules;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((path == null) ? 0 : path.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PolicyNode other = (PolicyNode) obj;
    if (path == null) {
      if (other.path != null)
        return false;
    } else if (!path.equals(other.path))
      return false;
    return true;
  }

  public void addPolicy(String policyPath, PathFilter filter, List<PolicyRule> rulesToBeAdded,
      boolean idempotent) {
    // Assumes a leading "/": "/a/b" splits to ["", "a", "b"], so the walk starts at index 1 and
    // builds "/a", then "/a/b", below the root.
    String[] splits = policyPath.split("/");
    addPolicy(splits, 1, filter, rulesToBeAdded, idempotent);
  }

  private void addPolicy(String[] nodes, int index, PathFilter filter, List<PolicyRule> rulesToBeAdded,
      boolean idempotent) {
    String nodePath = "";
    if (path != null) {
      nodePath = path.toString();
    }
    nodePath = nodePath + "/" + nodes[index];
    PolicyNode node = children.get(new Path(nodePath));
    // Policies that share a prefix share nodes; a reused node keeps the idempotent flag it was
    // created with.
    if (node == null) {
      node = new PolicyNode(nodePath, idempotent, fs);
      children.put(new Path(nodePath), node);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Node while adding policy - " + this.toString());
    }
    if (index < nodes.length - 1) {
      node.addPolicy(nodes, index + 1, filter, rulesToBeAdded, idempotent);
    } else {
      // Last component: the node becomes a leaf, and adding the same path again replaces its
      // filter and rules.
      node.setExcludeFilterAndRules(filter, rulesToBeAdded);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Node after adding policy - " + node.toString());
      }
    }
  }

  private void matchRules(FileStatus fileStatus, Path effectivePath) throws Exception {
    for (PolicyRule rule : rules) {
      if (rule.match(fileStatus)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(rule + " matched for file " + effectivePath);
        }
        for (PolicyAction action : rule.getPolicyActions()) {
          action.addPath(effectivePath, fileStatus);
        }
        // Without idempotence only the first matching rule takes the file; otherwise every
        // matching rule's actions collect it.
        if (!isIdempotent)
          break;
      }
    }
  }

  private boolean hasChildPolicy(String[] subPaths) {
    int subPathLen = subPaths.length;
    // A file with no component below this node cannot fall under a child policy.
    if (subPathLen < pathIndex + 1) {
      return false;
    }
    // Lookup is by exact Path. Example: node "/a" (pathIndex 2) and file "/a/b/c" give ["", "a",
    // "b", "c"]; child "/a/b" is looked up, and if it is a leaf the file is left to it, otherwise
    // the search goes one level deeper.
    Path subPath = new Path(path, subPaths[pathIndex]);
    if (subPathLen == pathIndex + 1) {
      return children.get(subPath) != null;
    } else {
      PolicyNode subNode = children.get(subPath);
      if (subNode == null) {
        return false;
      } else if (subNode.isLeaf) {
        return true;
      }
      return subNode.hasChildPolicy(subPaths);
    }

  }

  private boolean iterateRecursively(final FileStatus status) throws Exception {
    FileStatus[] subDirstatuses = fs.listStatus(status.getPath(), this.exclusionFilter);
    boolean isFilesAvailable = false;
    for (FileStatus subDirStatus : subDirstatuses) {
      if (subDirStatus.isFile()) {
        isFilesAvailable = true;
        matchPolicyForFile(subDirStatus);
      } else if (subDirStatus.isDirectory()) {
        // The recursive call comes first so every subdirectory is still walked after a file has
        // been found.
        isFilesAvailable = iterateRecursively(subDirStatus) || isFilesAvailable;
      }
    }
    return isFilesAvailable;
  }

  private void matchPolicyForFile(final FileStatus status) throws Exception {
    String subPathWithoutScheme = Path.getPathWithoutSchemeAndAuthority(status.getPath()).toString();
    // Files covered by a deeper leaf policy are skipped here, since that child's own matchPolicy
    // handles them.
    if (!hasChildPolicy(subPathWithoutScheme.split("/"))) {
      matchRules(status, status.getPath());
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Child policy already exists for " + subPathWithoutScheme + " so no need to match rules.");
      }
    }
  }

  public void matchPolicy(List<PolicyAction> actions) throws Exception {
    // Children go first, so their actions come before this node's in the list.
    for (PolicyNode node : children.values()) {
      node.matchPolicy(actions);
    }
    if (isLeaf) {
      Path effectivePath = path;
      LOG.info("Policy for " + effectivePath);
      FileStatus[] statuses;
      boolean isFilesAvailable = false;
      statuses = fs.globStatus(effectivePath, this.exclusionFilter);
      // A null glob result counts as no files found.
      if ((statuses != null)) {
        for (FileStatus status : statuses) {
          if (status.isFile()) {
            isFilesAvailable = true;
            matchPolicyForFile(status);
          } else if (status.isDirectory()) {
            isFilesAvailable = iterateRecursively(status) || isFilesAvailable;
          }
        }
        if (isFilesAvailable) {
          for (PolicyRule rule : rules) {
            for (PolicyAction action : rule.getPolicyActions()) {
              // Only actions that collected paths are returned, tagged with this node's path
              // without scheme or authority; the others are marked SKIPPED.
              if (action.getPathsToActOn() != null && !action.getPathsToActOn().isEmpty()) {
                action.setEffectivePath(Path.getPathWithoutSchemeAndAuthority(path).toString());
                actions.add(action);
              } else {
                Element xmlElement = action.getXmlElement();
                if (xmlElement != null) {
                  xmlElement.setAttribute(RESULT_ATTRIBUTE, PolicyAction.SKIPPED);
                }
              }
            }
          }
        }
      }
      // No file found: each rule's element gets SKIPPED unless a non-blank result is already
      // present.
      if (!isFilesAvailable) {
        for (PolicyRule rule : rules) {
          Element xmlElement = rule.getXmlElement();

          if (xmlElement != null) {
            String result = xmlElement.getAttribute(RESULT_ATTRIBUTE);
            if (result == null || result.trim().isEmpty()) {
              xmlElement.setAttribute(RESULT_ATTRIBUTE, PolicyAction.SKIPPED);
            }
          }
        }
        LOG.info("No effective file found in pattern " + effectivePath + ", skipping all the rules.");
      }
    }
  }

  @Override
  public String toString() {
    String str = "PolicyNode [path=" + path + ", isLeaf=" + isLeaf + ", children=[";
    StringBuffer strBuff = new StringBuffer();

    boolean isFirst = true;
    for (Path childNode : children.keySet()) {
      if (isFirst) {
        isFirst = false;
      } else {
        strBuff.append(",");
      }
      strBuff.append(childNode);
    }
    str = str + strBuff.toString() + "]]";
    return str;
  }
}
