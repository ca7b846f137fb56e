/*
 * Sets the replication factor of collected files to the count read from the policy's replcount
 * parameter. addPath keeps only files whose current replication differs from the target. act then
 * calls setReplication on each kept path, audits every outcome, counts failures and passes the
 * totals to updateResultInXML. Copies made by cloneAction keep the target count but work on the
 * file system they are given.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class SetReplicaAction extends AbstractAction {
  private static final Log LOG = LogFactory.getLog(SetReplicaAction.class);

  /**
   * Stays 1 until initParamsFromConfig sets it.
   */
  private int targetRepCount = 1;
  private FileSystem fs;

  public SetReplicaAction(FileSystem fileSystem) {
    this.fs = fileSystem;
  }

  /**
   * Copy constructor for cloneAction; keeps the target count but binds to the given file system.
   */
  SetReplicaAction(SetReplicaAction action, FileSystem fileSystem) {
    super(action);
    this.fs = fileSystem;
    this.targetRepCount = action.targetRepCount;
  }

  @Override
  public void addPath(Path path, FileStatus status) {
    if (path == null) {
      return;
    }
    int rep = status.getReplication();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Replication for path " + status.getPath() + " is " + rep);
    }
    // Example: with target 2, a file at 3 is added and a file at 2 is not, so act visits only
    // files that need a change.
    if (this.targetRepCount == rep) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Replication factor is already set to target replication" + rep + ". No need to add path.");
      }
      return;
    }
    super.addPath(path, status);
  }

  /**
   * Calls setReplication API to set the replication given in policy file.
   */
  @Override
  public boolean act() {
    // Nothing was collected: reports success without updating the XML result.
    if (this.getPathsToActOn() == null) {
      return true;
    }
    List<Path> pathsToActOn = this.getPathsToActOn();
    int size = pathsToActOn.size();
    LOG.info("Will perform " + getActionType() + " action for configured file/folder " + getEffectivePath()
        + ". Replcount=" + this.targetRepCount + ", Number of paths to act on=" + pathsToActOn.size());
    boolean success = true;
    int failedPaths = 0;
    for (Path path : pathsToActOn) {
      try {
        // The count is narrowed to short because setReplication takes a short.
        boolean result = fs.setReplication(path, (short) targetRepCount);
        // A false return counts as a failure just like an exception; either way the loop goes on
        // to the remaining paths.
        if (!result) {
          failedPaths++;
          success = false;
          AutoDataMovementAuditLogger.logAuditEvent(false, "Target replication is " + this.targetRepCount, getActionType().toString(), path.toString(),
            null);
        } else {
          AutoDataMovementAuditLogger.logAuditEvent(true, "Target replication is " + this.targetRepCount, getActionType().toString(), path.toString(),
            null);
        }
      } catch (IOException e) {
        LOG.warn("Exception while setting replication for Action - " + this.getActionType() + ". Target replication factor="
            + targetRepCount, e);
        failedPaths++;
        AutoDataMovementAuditLogger.logAuditEvent(false, "Target replication is " + this.targetRepCount, getActionType().toString(), path.toString(),
          null);
        success = false;
      }
    }
    LOG.info(getActionType() + " action for configured file/folder " + getEffectivePath() + " and target replication factor " + targetRepCount
        + " has completed " + (success ? "successfully." : "with failures. Number of paths to act on = " + size + ", Failed paths = "
            + failedPaths));
    // Reached however many paths failed; success is true only when none did.
    updateResultInXML(size, failedPaths);
    return success;
  }

  @Override
  public String getActionType() {
    return "SET_REPL";
  }

  protected FileSystem getFileSystem() {
    return this.fs;
  }

  /**
   * Initialize the policy file action parameters which can be given in policy
   * file.
   * 
   * @param params
   *          - parameters
   */
  @Override
  public void initParamsFromConfig(Map<String, String> params) {
    String rep = params.get("replcount");
    if (rep == null) {
      throw new IllegalArgumentException("replcount is not configured in params");
    }
    try {
      // Surrounding spaces are trimmed, so " 3 " gives 3; a non-integer raises
      // IllegalArgumentException.
      this.targetRepCount = Integer.parseInt(rep.trim());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("replcount count should be integer");
    }
  }

  public int getTargetReplication() {
    return this.targetRepCount;
  }

  @Override
  public boolean needParams() {
    return true;
  }

  @Override
  public PolicyAction cloneAction(FileSystem fileSystem) {
    return new SetReplicaAction(this, fileSystem);
  }

  @Override
  public String toString() {
    return "Action [ type: " + this.getActionType() + " , replcount: " + this.targetRepCount + "]";
  }

  @Override
  public void addOldTierForPath(String path, String oldTier){
    
  }
}
