/*
 * Moves each collected path into a configured target folder under its own name, optionally
 * deleting an existing entry of that name first. initParamsFromConfig reads the required target
 * and the optional overwrite flag, and addPath drops null paths. act performs the renames, audits
 * each outcome with the target as destination, counts failures and passes the totals to
 * updateResultInXML. cloneAction copies target and overwrite onto a new instance bound to another
 * file system.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class MoveToFolderAction extends AbstractAction {
  private static final Log LOG = LogFactory.getLog(MoveToFolderAction.class);

  private String targetPath;
  /**
   * False unless overwrite is given as "true".
   */
  private boolean overWrite = false;
  private FileSystem fs;

  public MoveToFolderAction(final FileSystem fileSystem) {
    this.fs = fileSystem;
  }

  /**
   * Copy constructor for cloneAction; keeps target and overwrite but binds to the given file
   * system.
   */
  MoveToFolderAction(final MoveToFolderAction action, final FileSystem fileSystem) {
    super(action);
    this.fs = fileSystem;
    this.targetPath = action.targetPath;
    this.overWrite = action.overWrite;
  }

  /**
   * Calls movetofolder to move the files to configured target folder.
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
        + ". Target path=" + targetPath + ", Number of paths to act on=" + pathsToActOn.size());
    boolean success = true;
    int failedPaths = 0;

    for (Path path : pathsToActOn) {
      try {
        Path parent = new Path(targetPath);
        // The target folder is checked for every path, so a missing folder fails and audits each
        // path in turn instead of stopping the loop.
        if (!fs.exists(parent)) {
          failedPaths++;
          success = false;
          AutoDataMovementAuditLogger.logAuditEvent(false, "Destination directory not exist.", getActionType().toString(), path.toString(),
            targetPath.toString());
        } else {
          // Keeps the file name: target "/archive" and path "/data/logs/a.log" give
          // "/archive/a.log".
          Path filePath = new Path(parent, path.getName());
          if(overWrite) {
            // Non-recursive delete of whatever sits at the destination name, done before the
            // rename.
            fs.delete(filePath, false);
          }
          // A false return from rename counts as a failure, the same as an exception.
          boolean result = fs.rename(path, filePath);
          if (!result) {
            failedPaths++;
            success = false;
            AutoDataMovementAuditLogger.logAuditEvent(false, "Move to folder failed", getActionType().toString(), path.toString(),
              targetPath.toString());
          } else {
            AutoDataMovementAuditLogger.logAuditEvent(true, null, getActionType().toString(), path.toString(), targetPath.toString());
          }
        }
      } catch (Exception e) {
        // Any exception fails only this path; its message goes to the audit log and the loop
        // continues.
        LOG.warn("Exception while moving file/folder for Action - " + this.getActionType() + ". Target path=" + targetPath, e);
        failedPaths++;
        success = false;
        AutoDataMovementAuditLogger.logAuditEvent(false, e.getMessage(), getActionType().toString(), path.toString(), targetPath.toString());
      }
    }

    LOG.info(getActionType() + " action for configured file/folder " + getEffectivePath() + " and target path " + targetPath
        + " has completed " + (success ? "successfully." : "with failures. Number of paths to act on = " + size + ", Failed paths = "
            + failedPaths));
    updateResultInXML(size, failedPaths);
    return success;
  }

  @Override
  public void addPath(Path path, FileStatus status) {
    if (path == null) {
      return;
    }
    super.addPath(path, status);
  }

  @Override
  public ActionType getActionType() {
    return ActionType.MOVE_TO_FOLDER;
  }

  protected FileSystem getFileSystem() {
    return this.fs;
  }

  /**
   * Initialize the action parameters
   * 
   * @param params
   *          - parameters
   */
  @Override
  public void initParamsFromConfig(Map<String, String> params) {
    targetPath = params.get("target");
    if (targetPath == null || targetPath.isEmpty()) {
      throw new IllegalArgumentException("target is not configured in params");
    }
    String ovw = params.get("overwrite");
    
    // Without overwrite the current value stays; only exactly "true" or "false" are accepted, with
    // no trimming or case folding.
    if (ovw != null) {
      if ("true".equals(ovw)) {
        overWrite = true;
      } else if ("false".equals(ovw)) {
        overWrite = false;
      } else {
        throw new IllegalArgumentException("overwrite param value should be true or false");
      }
    }
  }

  public String getTargetPath() {
    return this.targetPath;
  }

  @Override
  public boolean needParams() {
    return true;
  }

  @Override
  public PolicyAction cloneAction(final FileSystem fileSystem) {
    return new MoveToFolderAction(this, fileSystem);
  }

  @Override
  public String toString() {
    return "Action [ type: " + this.getActionType() + " , targetPath: " + this.targetPath + "]";
  }

  @Override
  void addOldTierForPath(String path, String oldTier){
    
  }

}
