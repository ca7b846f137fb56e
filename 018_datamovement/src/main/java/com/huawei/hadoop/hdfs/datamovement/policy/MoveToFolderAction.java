/*
 * Moves each collected path into a configured target directory by renaming it to target/<name>,
 * optionally deleting an entry already there. initParamsFromConfig supplies the target directory
 * and overwrite flag. act() then runs actPerPath for each path, counts failures and records the
 * totals through updateResultInXML. Every per-path outcome, success or failure, is written to the
 * audit log.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class MoveToFolderAction extends AbstractAction {
  private static final Log LOG = LogFactory.getLog(MoveToFolderAction.class);
  private String targetPath;
  private boolean overWrite = false;
  /**
   * The only file system used for the checks, deletes and renames; config is set only by the
   * two-argument public constructor, and the copy constructor does not carry it over.
   */
  private FileSystem fs;
  private Configuration config;

  public MoveToFolderAction(FileSystem fileSystem) {
    this.fs = fileSystem;
  }

  /**
   * A clone keeps the target and overwrite settings but works on the given file system.
   */
  MoveToFolderAction(MoveToFolderAction action, FileSystem fileSystem) {
    super(action);
    this.fs = fileSystem;
    this.targetPath = action.targetPath;
    this.overWrite = action.overWrite;
  }

  public MoveToFolderAction(Configuration conf, FileSystem fs) {
    this.fs = fs;
    this.config = conf;
  }

  @Override
  public boolean act() {
    // A null path list is treated as nothing to do and reported as success.
    if (getPathsToActOn() == null) {
      LOG.info("cannot perform Move to folder action for Null paths");
      return true;
    }
    List<Path> pathsToActOn = getPathsToActOn();
    int size = pathsToActOn.size();
    LOG.info("Will perform " + getActionType() + " action for configured file/folder " + getEffectivePath()
        + ". Target path=" + targetPath + ", Number of paths to act on=" + pathsToActOn.size());
    // One failing path makes the whole action fail, while the loop still processes the remaining
    // paths.
    boolean success = true;
    int failedPaths = 0;

    for (Path path : pathsToActOn) {
      if (!actPerPath(path)) {
        failedPaths++;
        success = false;
      }
    }
    LOG.info(getActionType() + " action for configured file/folder " + getEffectivePath() + " and target path "
        + targetPath + " has completed "
        + (success ? "successfully." : "with failures. on = " + size + ", Failed paths = " + failedPaths));
    updateResultInXML(size, failedPaths);
    LOG.info("updated the record for failedpaths");
    return success;
  }

  /**
   * Returns false when the target directory is missing, rename returns false, or any call throws;
   * each case is audited. Example: target /archive and path /data/a.log rename to /archive/a.log.
   */
  private boolean actPerPath(Path path) {
    boolean success = true;
    try {
      Path parent = new Path(targetPath);
      if (fs.exists(parent)) {
        Path filePath = new Path(parent, path.getName());
        if (overWrite) {
          // The delete's result is not checked; if the entry is still there, rename's outcome
          // decides the result.
          fs.delete(filePath, false);
        }
        // A failed rename is reported as false rather than thrown, so it is checked explicitly.
        boolean result = fs.rename(path, filePath);
        if (!result) {
          success = false;
          AutoDataMovementAuditLogger.logAuditEvent(false, "Move to folder failed", getActionType(), path.toString(),
              targetPath);
        } else {
          AutoDataMovementAuditLogger.logAuditEvent(true, null, getActionType(), path.toString(), targetPath);
        }
      } else {
        success = false;
        AutoDataMovementAuditLogger.logAuditEvent(false, "Destination directory not exist.", getActionType(),
            path.toString(), targetPath);
      }
    } catch (Exception e) {
      LOG.warn("Exception while moving file/folder for Action - " + getActionType() + ". Target path=" + targetPath,
          e);
      success = false;
      AutoDataMovementAuditLogger.logAuditEvent(false, e.getMessage(), getActionType(), path.toString(), targetPath);
    }
    return success;
  }

  @Override
  public void addPath(Path path, FileStatus status) {
    // Null paths are dropped so the loop in act() never sees one.
    if (path == null) {
      return;
    }
    super.addPath(path, status);
  }

  @Override
  public String getActionType() {
    return "MOVE_TO_FOLDER";
  }

  protected FileSystem getFileSystem() {
    return fs;
  }

  @Override
  public void initParamsFromConfig(Map<String, String> params) {
    // "target" is required and must be non-empty. "overwrite" is optional and must be exactly
    // "true" or "false"; when it is absent the current value is kept, which defaults to false.
    targetPath = params.get("target");
    if (targetPath == null || targetPath.isEmpty()) {
      throw new IllegalArgumentException("target is not configured in params");
    }
    String ovw = params.get("overwrite");
    if (ovw != null) {
      if ("true".equals(ovw)) {
        overWrite = true;
      } else if ("false".equals(ovw)) {
        overWrite = false;
      } else {
        throw new IllegalArgumentException("overwrite param value should be true " + "or false");
      }
    }
  }

  public String getTargetPath() {
    return targetPath;
  }

  @Override
  public PolicyAction cloneAction(FileSystem fileSystem) {
    return new MoveToFolderAction(this, fileSystem);
  }

  @Override
  public void addOldTierForPath(String path, String oldTier) {

  }

  @Override
  public String toString() {
    return "Action [ type: " + getActionType() + " , targetPath: " + targetPath + "]";
  }

}
