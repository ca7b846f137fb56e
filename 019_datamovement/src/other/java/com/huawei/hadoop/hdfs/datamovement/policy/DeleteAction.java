/*
 * Policy action that removes collected paths from the file system. addPath drops null paths and
 * passes the rest to the AbstractAction base. act then deletes each path recursively through the
 * FileSystem given at construction, writes one audit event per path, and reports the total and
 * failed counts through updateResultInXML. A failure on one path does not stop the loop over the
 * remaining paths. No configuration parameters are read, and cloneAction yields a copy bound to
 * another FileSystem.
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

public class DeleteAction extends AbstractAction {
  private final static Log LOG = LogFactory.getLog(DeleteAction.class);

  private FileSystem fs = null;

  public DeleteAction(FileSystem fs) {
    this.fs = fs;
  }

  /**
   * Copy constructor used by cloneAction; base state comes from the AbstractAction copy
   * constructor and only the file system is replaced.
   */
  DeleteAction(DeleteAction action, FileSystem fs) {
    super(action);
    this.fs = fs;
  }

  public void addPath(Path path, FileStatus status) {
    if (null == path) {
      return;
    }
    super.addPath(path, status);
  }

  @Override
  public boolean act() {
    // Having no collected paths means there is nothing to do, which counts as success.
    if (getPathsToActOn() == null) {
      return true;
    }
    List<Path> pathsToActOn = getPathsToActOn();
    int totalPaths = pathsToActOn.size();
    LOG.info("Will perform " + getActionType() + " action for configured "
        + "file/folder " + getEffectivePath() +
        ". Number of paths to act on=" + pathsToActOn.size());
    boolean success = true;
    int failedPaths = 0;

    for (Path pathToDelete : pathsToActOn) {
      try {

        // A false return and an IOException each count as one failed path. For example, with 4
        // paths where one returns false and one throws, the run ends with failedPaths = 2 and
        // returns false.
        boolean deleteResult = fs.delete(pathToDelete, true);
        if (!deleteResult) {
          failedPaths++;
          success = false;
          AutoDataMovementAuditLogger.logAuditEvent(false, "Delete failed",
              getActionType().toString(), pathToDelete.toString(), null);
          continue;
        }
        AutoDataMovementAuditLogger.logAuditEvent(true, null,
            getActionType().toString(), pathToDelete.toString(), null);
      } catch (IOException e) {
        LOG.warn("Exception while deleting file/folder for Action - " +
            getActionType() + ".", e);
        failedPaths++;
        AutoDataMovementAuditLogger.logAuditEvent(false, e.getMessage(),
            getActionType().toString(), pathToDelete.toString(), null);
        success = false;
      }
    }
    LOG.info(getActionType() + " action for configured file/folder " +
        getEffectivePath() + " has " + "completed " + (
        success ? "successfully." :
            ("with failures. Number of paths to act on = " + totalPaths +
                ", Failed paths = " + failedPaths)));
    updateResultInXML(totalPaths, failedPaths);
    return success;
  }

  @Override
  public ActionType getActionType() {
    return ActionType.DELETE;
  }

  protected FileSystem getFileSystem() {
    return fs;
  }

  /**
   * No parameters are used, which matches needParams returning false.
   */
  @Override
  public void initParamsFromConfig(Map<String, String> params) {

  }

  @Override
  void addOldTierForPath(String path, String oldTier) {
    // no op
  }

  @Override
  public boolean needParams() {
    return false;
  }

  @Override
  public PolicyAction cloneAction(FileSystem fs) {
    return new DeleteAction(this, fs);
  }

  public String toString() {
    return "Action [ type: " + getActionType() + "]";
  }
}
