/*
 * Sets each collected path's storage policy to the target tier, then runs the HDFS Mover over
 * those paths so their blocks migrate to match. act() first writes a redo file listing the
 * resolved paths and then sets the policies. It passes the paths that took the new policy to the
 * Mover. If the Mover fails, it restores the earlier policies that addOldTierForPath recorded in
 * oldTiers. The redo file is deleted only after a clean run or a complete revert. oldTiers is
 * cleared at the end of every act(), so old tiers must be recorded before each run.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;
import com.huawei.hadoop.hdfs.datamovement.HDFSAutoDataMovementTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.viewfs.ViewFileSystem;
import org.apache.hadoop.hdfs.server.balancer.ExitStatus;
import org.apache.hadoop.hdfs.server.mover.Mover;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.ToolRunner;

public class MoveAction extends MarkAction {

  final static Log LOG = LogFactory.getLog(MoveAction.class);
  private Configuration config;
  /**
   * Keyed by the path string given to addOldTierForPath; revert looks paths up by Path.toString()
   * of pathsToActOn, so keys must use that same form.
   */
  private Map<String, String> oldTiers = new HashMap<String, String>();

  public MoveAction(Configuration conf, FileSystem fs) {
    super(fs);
    this.config = conf;
  }

  /**
   * Copies the shared config reference; oldTiers is not copied, so each clone starts with its own
   * empty map.
   */
  MoveAction(MoveAction action, FileSystem fs) {
    super(action, fs);
    config = action.config;
  }

  /**
   * Returns true only if every failed path had its old tier restored. Restored paths leave both
   * the map and the set, so whatever remains counts as an unrecoverable failure. Example: 3 failed
   * paths, 2 with a recorded tier that sets fine, leaves 1 in the set and returns false. The set
   * is cleared before false is returned, so callers must read its size first.
   */
  private boolean revertStoragePolicies(Set<String> failedPaths) {
    // iterate over these failed paths and set their corresponding oldTiers
    LOG.info("Reverting storage policies for " + failedPaths.size() + " failed paths.");
    if (LOG.isDebugEnabled()) {
      LOG.debug("Failed paths are " + failedPaths);
     }
     Iterator<String> iter = failedPaths.iterator();
     while (iter.hasNext()) {
       String path = iter.next();
       String tier = oldTiers.get(path);
       if (tier != null) {
         try {
           getFileSystem().setStoragePolicy(new Path(path), tier);
           oldTiers.remove(path); // remove from the map after setting
           // Removal goes through the iterator so the set can shrink during the loop without a
           // ConcurrentModificationException.
           iter.remove(); // remove from the set to return the status
         } catch (IllegalArgumentException | IOException e) {
           LOG.warn("Unable to revert storage policy for path." + path);
         }
       } else {
         LOG.warn("Unable to revert storage policy for path." + path);
       }
     }
     if (!failedPaths.isEmpty()) {
       LOG.warn("Unable to revert storage policies for " + failedPaths.size() + " failed paths.");
       failedPaths.clear();
       return false;
     }
     return true;
  }
  
  @Override
  public boolean act() {
    // A null path list means nothing to do, so it is reported as success.
    if (getPathsToActOn() == null) {
      LOG.info("cannot perform Move action for Null paths");
      return true;
    }
    
    List<Path> pathsToActOn = getPathsToActOn();
    int size = pathsToActOn.size();
    LOG.info("Will perform MOVE action for configured file/folder " + getEffectivePath() + ". Targettier="
        + getTargetTier() + ", Number of paths to act on=" + size);
    // The file is named by the current millisecond in the output dir; writeToRedo creates it
    // without overwrite, so a name clash throws and aborts the action.
    Path pathForFile = new Path(getOutPutDir(), System.currentTimeMillis() + ".redo");
    try {
      // The redo list is written before any policy is touched, so returning here leaves every path
      // unchanged.
      writeToRedo(pathsToActOn, size, pathForFile);
    } catch (IOException ioe) {
      LOG.warn("Unable to write to redo file. Cannot perform MOVE action " + "for configured file/folder "
          + getEffectivePath() + " and targettier" + getTargetTier());
      // if cannot write redo then return
      return false;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Redo file " + pathForFile + " created for " + getActionType() + " action.");
    }
    Set<String> failedPaths = new HashSet<>();
    List<String> pathsToMove = new ArrayList<>(size);
    try {
      // Policy failures go to failedPaths; each success adds its resolved path to pathsToMove.
      updatePathToMove(pathsToActOn, size, failedPaths, pathsToMove);

      // Counts are recorded before the Mover runs; runMover may later overwrite the result with
      // PARTIAL or FAILED.
      updateResultInXML(size, failedPaths.size());
      // call mover with the accumulated paths
      boolean revert = false;
      // True when the Mover failed or threw, or when nothing could be moved and some paths already
      // failed.
      revert = callMover(failedPaths, pathsToMove, revert);

      int numFailedPaths = 0;
      boolean success = !revert;
      if (revert) {
        // add the paths as given to failed paths: pathsToMove holds resolved ones, oldTiers is
        // keyed by the paths as given
        for (Path path : pathsToActOn) {
          failedPaths.add(path.toString());
        }
        // The set drops duplicates, so a path that failed earlier in the same string form is
        // counted once.
        numFailedPaths = failedPaths.size();
        // When the revert is incomplete, success stays false and the redo file is kept.
        success = revertStoragePolicies(failedPaths);
      }
      deleteRedo(pathForFile, success);

      // Returns false whenever a revert was needed, even if every old policy was restored.
      return actionSuccess(size, revert, numFailedPaths);
    } finally {
      // Clearing on every exit path keeps old tiers from one run from being applied in a later
      // one.
      oldTiers.clear();
    }
  }

  /**
   * Writes each path with writeUTF, resolved through the ViewFileSystem mount table when one is in
   * use. It flushes, and closes the stream in finally even when a write fails.
   */
  private FSDataOutputStream writeToRedo(List<Path> pathsToActOn, int size, Path pathForFile) throws IOException {
    FSDataOutputStream fsout = null;
    fsout = pathForFile.getFileSystem(config).create(pathForFile, false);
    try {
    for (int i = 0; i < size; i++) {
      Path path = pathsToActOn.get(i);
      FileSystem fileSystem = getFileSystem();
      Path p = path;

      if (fileSystem instanceof ViewFileSystem) {
        p = fileSystem.resolvePath(path);
      }
      fsout.writeUTF(p.toString());
    }
    fsout.hflush();
    } finally {
      IOUtils.closeStream(fsout);
    }
    return fsout;
  }

  /**
   * Logs a one-line summary and returns !revert as the action's overall result.
   */
  private boolean actionSuccess(int size, boolean revert, int numFailedPaths) {
    StringBuilder strBuilder = new StringBuilder(getActionType() + " action for configured file/folder "
        + getEffectivePath());
    if (this.getTargetTier() != null) {
      strBuilder.append(", Targettier=" + this.getTargetTier());
    }
    strBuilder.append(" has completed " + (!revert ? "successfully." : "with failures."));
    strBuilder.append(" Number of paths to act on = " + size + ", Failed paths = " + numFailedPaths);
    LOG.info(strBuilder);

    return !revert;
  }

  /**
   * Deletion happens only on success, so a failed or half-reverted run leaves its path list on
   * disk.
   */
  private void deleteRedo(Path pathForFile, boolean success) {
    if (success) {
      try {
        pathForFile.getFileSystem(config).delete(pathForFile, false);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Deleted redo file" + pathForFile + " which created for the " + getActionType() + " action.");
        }
      } catch (IOException e) {
        LOG.warn("Unable to delete redo file " + pathForFile, e);
      }
    }
  }

  /**
   * The incoming revert value is replaced in both branches. Example: all 5 paths fail to take the
   * policy, so pathsToMove is empty with 5 failures, and revert becomes true without running the
   * Mover.
   */
  private boolean callMover(Set<String> failedPaths, List<String> pathsToMove, boolean revert) {
    if (pathsToMove.isEmpty()) {
      LOG.info("No applicable paths to run mover on.");
      revert = !failedPaths.isEmpty(); // return true if there any failed
                                       // paths
    } else {
      revert = runMover(pathsToMove, revert);
    }
    return revert;
  }

  /**
   * ArrayUtils.add at index 0 prepends "-p", giving Mover arguments like "-p /a /b". NO_MOVE_BLOCK
   * and NO_MOVE_PROGRESS mark the result PARTIAL but keep the new policies; any other non-success
   * code marks it FAILED and asks for a revert. An exception also asks for a revert but leaves the
   * XML result unchanged.
   */
  private boolean runMover(List<String> pathsToMove, boolean revert) {
    try {
      LOG.info("Will run mover for " + pathsToMove.size() + " paths");
      if (LOG.isDebugEnabled()) {
        LOG.debug("Will run mover for paths: " + pathsToMove + " , targettier: " + getTargetTier());
      }
      int code = ToolRunner.run(config, new Mover.Cli(),
          ArrayUtils.add(pathsToMove.toArray(new String[pathsToMove.size()]), 0, "-p"));
      LOG.info("Mover finishes with status " + HDFSAutoDataMovementTool.getExitStatusAsString(code));
      if (code != ExitStatus.SUCCESS.getExitCode()) {
        if (code == ExitStatus.NO_MOVE_BLOCK.getExitCode() || code == ExitStatus.NO_MOVE_PROGRESS.getExitCode()) {
          updateResultInXML("PARTIAL");
        } else {
          revert = true;
          // failed status
          updateResultInXML("FAILED");
        }
      }
    } catch (Exception e) {
      LOG.warn("Exception while running mover for Action - MOVE. Target tier=" + getTargetTier(), e);
      revert = true;
    }
    return revert;
  }

  private void updatePathToMove(List<Path> pathsToActOn, int size, Set<String> failedPaths, List<String> pathsToMove) {
    for (int i = 0; i < size; i++) {
      Path path = pathsToActOn.get(i);
      try {
        FileSystem fileSystem = getFileSystem();

        // The policy is set on the path as given; only the Mover argument uses the resolved path.
        fileSystem.setStoragePolicy(pathsToActOn.get(i), getTargetTier());
        path = resolvePath(path, fileSystem);
        pathsToMove.add(path.toString());
        AutoDataMovementAuditLogger.logAuditEvent(true, "TargetPolicy is " + getTargetTier(), getActionType(),
            path.toString(), null);
      } catch (Exception e) {
        LOG.warn("Exception while setting storage policy for Action - MOVE." + "Path=" + path + ", Target tier="
            + getTargetTier(), e);
        // The recorded string is the resolved form if the failure came after resolvePath,
        // otherwise the path as given.
        failedPaths.add(path.toString());

        AutoDataMovementAuditLogger.logAuditEvent(false, "TargetPolicy is " + getTargetTier(), getActionType(),
            path.toString(), null);
      }
    }
  }

  /**
   * If resolution fails, the given path is returned and a warning is logged, so the Mover still
   * gets an argument for it.
   */
  private Path resolvePath(Path path, FileSystem fileSystem) {
    if (fileSystem instanceof ViewFileSystem) {
      try {
        path = fileSystem.resolvePath(path);
      } catch (IOException e1) {
        LOG.warn("Failed to resolve path=" + path, e1);
      }
    }
    return path;
  }

  @Override
  public String getActionType() {
    return "MOVE";
  }

  @Override
  protected void validateTargetTier() {
    // Only these five policy names are accepted; the match is exact and case-sensitive.
    if (!getTargetTier().equals("ALL_SSD") && !getTargetTier().equals("ONE_SSD")
        && !getTargetTier().equals("HOT") && !getTargetTier().equals("WARM") && !getTargetTier().equals("COLD")) {
      throw new IllegalArgumentException("Invalid targettier - " + getTargetTier() + " specified.");
    }
  }

  @Override
  public PolicyAction cloneAction(FileSystem fs) {
    return new MoveAction(this, fs);
  }

  @Override
  public void addOldTierForPath(String path, String oldTier) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Adding old tier " + oldTier + " for path " + path);
    }
    oldTiers.put(path, oldTier);
  }

  @Override
  public String toString() {
    return "Action [ type: MOVE" + ", targettier: " + getTargetTier() + "]";
  }
}
