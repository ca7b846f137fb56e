/*
 * Policy action that assigns a target storage policy name to paths whose current policy differs
 * from it. initParamsFromConfig reads and validates the "targettier" parameter. addPath decodes
 * each path's policy id from its FileStatus, compares it with that target and keeps only the paths
 * that need a change. act calls setStoragePolicy on each kept path, audits every outcome and
 * records totals through updateResultInXML. addPath keeps nothing until a target tier is set, so
 * initParamsFromConfig, or setTargetTier in tests, must run first.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.google.common.annotations.VisibleForTesting;
import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Action for marking a tier
 */
public class MarkAction extends AbstractAction {

  private final static Log LOG = LogFactory.getLog(MarkAction.class);

  private FileSystem fs = null;

  private String targetTier = null;

  public MarkAction(FileSystem fs) {
    this.fs = fs;
  }

  MarkAction(MarkAction action, FileSystem fs) {
    super(action);
    this.targetTier = action.targetTier;
    this.fs = fs;
  }

  /**
   * Maps a storage policy id to its policy name; any id not listed yields null, which addPath
   * treats as unspecified.
   */
  private static String getStoragePolicyStr(byte storagePolicyId) {
    switch (storagePolicyId) {
      case 1:
        return "FROZEN";
      case 2:
        return "COLD";
      case 5:
        return "WARM";
      case 7:
        return "HOT";
      case 10:
        return "ONE_SSD";
      case 12:
        return "ALL_SSD";
      case 15:
        return "LAZY_PERSIST";
      default:
        return null;
    }
  }

  @Override
  public void addPath(Path path, FileStatus status) {
    if (null == path) {
      return;
    }
    // With no target tier nothing is collected here, though subclasses may still add paths on
    // other grounds.
    if (targetTier != null) {
      String currentTier = getStoragePolicyStr(status.getStoragePolicy());
      if (LOG.isDebugEnabled()) {
        LOG.debug("Storage policy for path " + status.getPath() + " is " +
            ((currentTier == null) ? "unspecified" : currentTier));
      }
      if (currentTier != null) {
        if (currentTier.equals(targetTier)) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Storage policy is already set to target " + targetTier +
                ". No need to add path.");
          }
        } else {
          // Records the prior tier through the addOldTierForPath hook so a subclass can restore
          // it. For example, a file with policy id 2 (COLD) and target HOT records COLD and is
          // added, while a target of COLD skips the file.
          addOldTierForPath(path.toString(), currentTier);
          addPathInternal(path, status);
        }
      } else {
        // An unlisted or unset policy is recorded as HOT for a later restore.
        addOldTierForPath(path.toString(), "HOT");
        addPathInternal(path, status);
      }
    }
  }

  @Override
  public boolean act() {
    if (getPathsToActOn() == null) {
      return true;
    }
    List<Path> pathsToActOn = getPathsToActOn();
    int totalPaths = pathsToActOn.size();
    LOG.info("Will perform MARK action for configured file/folder " +
        getEffectivePath() + ". Targettier=" + getTargetTier() +
        ", Number of paths to act on=" + pathsToActOn.size());
    boolean success = true;
    int failedPaths = 0;

    for (Path p : pathsToActOn) {
      // Any exception, including an IllegalArgumentException for the policy name, marks only this
      // path as failed, and the loop goes on.
      try {
        fs.setStoragePolicy(p, targetTier);
        AutoDataMovementAuditLogger.logAuditEvent(true, "TargetPolicy is " + targetTier,
            getActionType().toString(), p.toString(), null);
      } catch (Exception e) {
        LOG.warn("Exception while setting storage policy for Action - " +
            getActionType() + ". Target tier=" + targetTier, e);
        failedPaths++;
        success = false;
        AutoDataMovementAuditLogger.logAuditEvent(false, "TargetPolicy is " + targetTier,
            getActionType().toString(), p.toString(), null);
      }
    }

    LOG.info("MARK action for configured file/folder " +
        getEffectivePath() + " and targettier " + getTargetTier() + " has " +
        "completed " + (success ? "successfully." :
        ("with failures. Number of paths to act on = " + totalPaths +
            ", Failed paths = " + failedPaths)));
    updateResultInXML(totalPaths, failedPaths);
    return success;
  }

  /**
   * For unit test only
   */
  @VisibleForTesting
  void setTargetTier(String targetTier) {
    this.targetTier = targetTier;
  }

  @Override
  public ActionType getActionType() {
    return ActionType.MARK;
  }

  protected FileSystem getFileSystem() {
    return fs;
  }

  protected String getTargetTier() {
    return targetTier;
  }

  protected void validateTargetTier() {
    // Accepts six policy names; LAZY_PERSIST is rejected here even though getStoragePolicyStr
    // knows it.
    if (!(targetTier.equals("ALL_SSD") ||
        targetTier.equals("ONE_SSD") ||
        targetTier.equals("HOT") ||
        targetTier.equals("WARM") ||
        targetTier.equals("COLD") ||
        targetTier.equals("FROZEN"))) {
      throw new IllegalArgumentException("Invalid targettier - " +
          targetTier + " specified.");
    }
  }

  @Override
  public void initParamsFromConfig(Map<String, String> params) {
    targetTier = params.get("targettier");
    if (targetTier == null) {
      // The missing-parameter error applies only when the runtime type reports MARK; MoveAction
      // reports MOVE, so it may proceed without a target tier.
      if (getActionType() == ActionType.MARK) {
        throw new IllegalArgumentException(
            "targettier is not configured in params");
      }
      return;
    }
    // Upper-cases and trims the value before validation, so " cold " becomes "COLD".
    targetTier = targetTier.toUpperCase().trim();
    validateTargetTier();
  }

  @Override
  public boolean needParams() {
    return true;
  }

  @Override
  public PolicyAction cloneAction(FileSystem fs) {
    return new MarkAction(this, fs);
  }

  public String toString() {
    return "Action [ type: MARK, targettier: " + targetTier + "]";
  }

  @Override
  void addOldTierForPath(String path, String oldTier) {
    // No op
  }
}
