/*
 * Sets an HDFS storage policy, the target tier, on each collected path. initParamsFromConfig must
 * run before any path is added, because addPath compares each path's current policy with
 * targetTier and skips paths already on it. Each remaining path's old tier goes to
 * addOldTierForPath, which this class leaves empty, before the path is passed to the base action.
 * act applies the policy path by path, audits each outcome and reports the totals through
 * updateResultInXML. It returns false if any path failed.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.google.common.annotations.VisibleForTesting;
import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.HdfsNamedFileStatus;

public class MarkAction extends AbstractAction {

  private static final Log LOG = LogFactory.getLog(MarkAction.class);

  private String targetTier;

  private FileSystem fs;

  private Configuration config;

  public MarkAction(FileSystem fileSystem) {
    this.fs = fileSystem;
  }

  MarkAction(MarkAction action, FileSystem fileSystem) {
    super(action);
    this.targetTier = action.targetTier;
    this.fs = fileSystem;
  }

  public MarkAction(Configuration conf, FileSystem fs) {
    this.fs = fs;
    this.config = conf;
  }

  /**
   * Turns an HDFS storage policy id into its name; any id not listed gives null, which addPath
   * treats as HOT.
   */
  private static String getStoragePolicyStr(byte policy) {
    switch (policy) {
    case 7:
      return "HOT";
    case 5:
      return "WARM";
    case 2:
      return "COLD";
    case 12:
      return "ALL_SSD";
    case 10:
      return "ONE_SSD";
    case 15:
      return "LAZY_PERSIST";
    case 1:
      return "PROVIDED";
    default:
      return null;
    }
  }

  @Override
  public void addPath(Path path, FileStatus status) {
    if (path == null) {
      return;
    }

    // The status must be a non-null HdfsNamedFileStatus, otherwise the cast or the call below
    // throws.
    HdfsNamedFileStatus namedStatus = (HdfsNamedFileStatus)status;

    String storagePolicy = getStoragePolicyStr(namedStatus.getStoragePolicy());
    if (LOG.isDebugEnabled()) {
      LOG.debug("Storage policy for path " + status.getPath() + " is " +
          (storagePolicy == null ? "unspecified" : storagePolicy));
    }
    // Example: with target COLD, a WARM path records WARM as its old tier and is added, while a
    // COLD path is skipped.
    if (storagePolicy != null) {
      /* If the storage policy already matches the target tier,
       * the path does not need to be marked.
       */
      if (storagePolicy.equals(targetTier)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Storage policy is already set to target " + targetTier +
              ". No need to add path.");
        }
        return;
      }
      addOldTierForPath(path.toString(), storagePolicy);
    } else {
      // an unspecified storage policy is treated as HOT
      addOldTierForPath(path.toString(), "HOT");
    }
    super.addPath(path, status);
  }

  /**
   * perform the action
   */
  @Override
  public boolean act() {
    if (getPathsToActOn() == null) {
      // nothing to do
      return true;
    }
    List<Path> pathsToActOn = getPathsToActOn();
    int sizepath = pathsToActOn.size();
    LOG.info("Will perform MARK action for configured file/folder " +
        getEffectivePath() + ". " + "Targettier=" + getTargetTier() +
        ", Number of paths to act on=" + pathsToActOn.size());
    final boolean[] success = {true};
    int failedPaths = 0;
    for (Path path : pathsToActOn) {
      // Any exception, runtime ones included, is caught, so one failing path does not stop the
      // others; the audit event carries the target tier either way.
      try {
        fs.setStoragePolicy(path, targetTier);
        AutoDataMovementAuditLogger.logAuditEvent(true, "TargetPolicy is " + targetTier, getActionType(), path.toString(), null);
      } catch (Exception e) {
        LOG.warn("Exception while setting storage policy for Action - " + getActionType() + ". Target tier=" + targetTier, e);
        failedPaths++;
        success[0] = false;
        AutoDataMovementAuditLogger.logAuditEvent(false, "TargetPolicy is " + targetTier, getActionType(), path.toString(), null);
      }
    }

    LOG.info("MARK action for configured file/folder " + getEffectivePath() +
        " and targettier " + getTargetTier() + " has completed " +
        (success[0] ? "successfully." :
            "with failures. Number of paths to act on = " + sizepath + ", Failed paths = "
                + failedPaths));

    // Runs on success and on failure, with the path count and the failed count.
    updateResultInXML(sizepath, failedPaths);

    return success[0];
  }

  @VisibleForTesting
  void setTargetTier(String tier) {
    targetTier = tier;
  }

  @Override
  public String getActionType() {
    return "MARK";
  }

  protected FileSystem getFileSystem() {
    return fs;
  }

  protected String getTargetTier() {
    return targetTier;
  }

  /**
   * Accepts exactly six names. LAZY_PERSIST is rejected even though getStoragePolicyStr maps it,
   * and a null targetTier throws NullPointerException.
   */
  protected void validateTargetTier() {
    if (targetTier.equals("ALL_SSD") ||
        targetTier.equals("ONE_SSD") ||
        targetTier.equals("HOT") ||
        targetTier.equals("WARM") ||
        targetTier.equals("COLD") ||
        targetTier.equals("PROVIDED")) {
      return;
    }
    throw new IllegalArgumentException("Invalid targettier - " + targetTier + " specified.");
  }

  @Override
  public void initParamsFromConfig(Map<String, String> params) {
    targetTier = params.get("targettier");
    if (targetTier == null) {
      throw new IllegalArgumentException("targettier" +
          " is not configured in params");
    }
    // Example: " cold " becomes "COLD". The field is assigned before validation, so after a
    // rejection it still holds the rejected value.
    targetTier = targetTier.toUpperCase(Locale.ENGLISH).trim();
    validateTargetTier();
  }

  @Override
  public boolean needParams() {
    return true;
  }

  @Override
  public PolicyAction cloneAction(FileSystem fileSystem) {
    // The copy keeps targetTier but uses the given file system; config is not carried over.
    return new MarkAction(this, fileSystem);
  }

  @Override
  public String toString() {
    return "Action [ type: " + "MARK" + ", targettier: " + targetTier + "]";
  }

  @Override
  public void addOldTierForPath(String path, String oldTier) {
  }
}
