/*
 * Recursively deletes every path collected by the base action, writing one audit event per path
 * and logging a summary. A failure on one path does not stop the loop. The number of paths and the
 * number of failures go to updateResultInXML, and act returns false if any path failed.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class DeleteAction extends AbstractAction {

  private static final Log LOG = LogFactory.getLog(DeleteAction.class);

  private FileSystem fs;

  private Configuration config;

  public DeleteAction(FileSystem fileSystem) {
    this.fs = fileSystem;
  }

  public DeleteAction(Configuration config, FileSystem fileSystem) {
    this.config = config;
    this.fs = fileSystem;
  }

  /**
   * Used by cloneAction: keeps the base action's state through super(action) but binds the given
   * file system; config is not copied.
   */
  DeleteAction(DeleteAction action, FileSystem fileSystem) {
    super(action);
    this.fs = fileSystem;
  }


  @Override
  public void addPath(Path path, FileStatus status) {
    // Null paths are dropped silently; the status is passed on without checks.
    if (null == path) {
      return;
    }
    super.addPath(path, status);
  }

  /**
   * perform the action
   */
  @Override
  public boolean act() {
    // A missing path list counts as success and skips the result update.
    if (getPathsToActOn() == null) {
      LOG.info("cannot perform action for null path");
      return true;
    }
    List<Path> pathsToActOn = getPathsToActOn();
    int size = pathsToActOn.size();
    LOG.info("Will perform " + getActionType() + " action for configured file/folder " +
        getEffectivePath() + ". Number of paths to act on=" + pathsToActOn.size());
    boolean success = true;
    int failedPaths = 0;
    for (Path path : pathsToActOn) {
      try {
        // A false return counts as a failure and is audited with a fixed reason.
        boolean result = fs.delete(path, true);
        if (!result) {
          failedPaths++;
          success = false;
          AutoDataMovementAuditLogger
              .logAuditEvent(false, "Delete failed", getActionType(), path.toString(), null);
        }
        else {
          AutoDataMovementAuditLogger.logAuditEvent(true, null, getActionType(), path.toString(), null);
        }
      } catch (IOException e) {
        // The exception message becomes the audit reason, and the loop moves on to the next path.
        LOG.warn("Exception while deleting file/folder for Action - " + getActionType() + ".", e);
        failedPaths++;
        AutoDataMovementAuditLogger
            .logAuditEvent(false, e.getMessage(), getActionType(), path.toString(), null);
        success = false;
      }
    }
    LOG.info(getActionType() + " action for " + "configured file/folder " +
        getEffectivePath() + " has completed " +
        (success ? "successfully." :
            "with failures. Number of paths to act on = " + size + ", Failed paths = " +
                failedPaths));

    // Runs on success and on failure, with the total and failed counts.
    updateResultInXML(size, failedPaths);

    return success;
  }

  @Override
  public String getActionType() {
    return "DELETE";
  }

  protected FileSystem getFileSystem() {
    return fs;
  }

  @Override
  public void initParamsFromConfig(Map<String, String> params) {
    //DeleteAction does not have any params to specify
  }

  @Override
  public boolean needParams() {
    return false;
  }

  @Override
  public PolicyAction cloneAction(FileSystem fileSystem) {
    return new DeleteAction(this, fileSystem);
  }

  @Override
  public String toString() {
    return "Action [ type: " + this.getActionType() + "]";
  }

  @Override
  public void addOldTierForPath(String path, String oldTier) {

  }
}
