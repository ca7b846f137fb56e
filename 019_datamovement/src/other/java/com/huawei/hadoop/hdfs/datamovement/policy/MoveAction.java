/*
 * Policy action that changes a path's storage policy, its node label expression or both, then runs
 * the HDFS Mover so existing blocks follow the new settings. addPath filters paths through
 * MarkAction's tier check and its own label check, and remembers each path's previous tier and
 * label in oldTiers and oldLabels. act first writes a redo file listing every path, then applies
 * the new settings path by path and runs the Mover once for all changed paths. On failure it
 * restores the remembered tier and label. The redo file is deleted only when no revert was needed
 * or every revert worked.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.viewfs.ViewFileSystem;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.server.balancer.ExitStatus;
import org.apache.hadoop.hdfs.server.mover.Mover;
import org.apache.hadoop.io.IOUtils;

public class MoveAction extends MarkAction {

  private final static Log LOG = LogFactory.getLog(MoveAction.class);

  private Configuration config;

  /**
   * Previous storage policy per path string, filled through addOldTierForPath during addPath, read
   * when reverting and emptied at the end of each act run.
   */
  private Map<String, String> oldTiers = new HashMap<String, String>();

  /**
   * Previous label expression per path string, filled in addPath; entries leave the map as their
   * reverts succeed.
   */
  private Map<String, String> oldLabels = new HashMap<String, String>();

  private String targetLabelExp = null;

  public MoveAction(Configuration config, FileSystem fs) {
    super(fs);
    this.config = config;
  }

  /**
   * Copies the target tier through MarkAction and copies the configuration and target label here;
   * the old tier and label maps start empty in the copy.
   */
  MoveAction(MoveAction action, FileSystem fs) {
    super(action, fs);
    this.config = action.config;
    this.targetLabelExp = action.targetLabelExp;
  }

  /**
   * @return true if successfully reverted.
   */
  private boolean revertStoragePoliciesAndNodeLabel(Set<String> failedPaths) {
    if (getTargetTier() != null && targetLabelExp != null) {
      LOG.info("Reverting storage policies and node label for " +
          failedPaths.size() + " failed paths.");
    } else if (getTargetTier() != null) {
      LOG.info("Reverting storage policies for " +
          failedPaths.size() + " failed paths.");
    } else if (targetLabelExp != null) {
      LOG.info("Reverting node label for " +
          failedPaths.size() + " failed paths.");
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Failed paths are " + failedPaths);
    }
    // Each entry is removed once its revert attempt works; entries that fail stay in the set. The tier
    // is restored only when targettier is set, and the label only when targetnodelabels is set.
    Iterator<String> iter = failedPaths.iterator();
    while (iter.hasNext()) {
      String failedPath = iter.next();
      boolean reverted = true;
      if (getTargetTier() != null) {
        String oldTier = oldTiers.get(failedPath);
        if (oldTier != null) {
          try {
            getFileSystem().setStoragePolicy(new Path(failedPath), oldTier);
            oldTiers.remove(failedPath);
          } catch (IllegalArgumentException | IOException e) {
            LOG.warn("Unable to revert storage policy for path." + failedPath);
            reverted = false;
          }
        } else {
          LOG.warn("Unable to revert storage policy for path." + failedPath);
          reverted = false;
        }
      }
      if (targetLabelExp != null) {
        String oldLabel = oldLabels.get(failedPath);
        if (oldLabel != null) {
          try {
            FileSystem fs = getFileSystem();
            Path p = new Path(failedPath);
            // Behind ViewFileSystem the mount path is resolved to its underlying file system,
            // whose DistributedFileSystem client sets the label on the path without scheme and
            // authority.
            if (fs instanceof ViewFileSystem) {
              p = fs.resolvePath(p);
              fs = p.getFileSystem(config);
            }
            ((DistributedFileSystem)fs).getClient().setLabelExpression(
                Path.getPathWithoutSchemeAndAuthority(p).toString(),
                oldLabel);
            oldLabels.remove(failedPath);
          } catch (IllegalArgumentException | IOException e) {
            LOG.warn("Unable to revert node label for path." + failedPath);
            reverted = false;
          }
        } else {
          LOG.warn("Unable to revert node label for path." + failedPath);
          reverted = false;
        }
      }
      if (reverted) {
        iter.remove();
      }
    }
    // One path whose revert failed makes the whole revert report false. act reads its failure
    // count before this call, so clearing the set does not change the logged number.
    if (!failedPaths.isEmpty()) {
      LOG.warn("Unable to revert storage policies or node label for " +
          failedPaths.size() + " failed paths.");
      failedPaths.clear();
      return false;
    }
    return true;
  }

  public void initParamsFromConfig(Map<String, String> params) {
    // MarkAction reads targettier without requiring it, because this class reports MOVE. The check
    // below then demands at least one of the two parameters, and an empty label does not satisfy
    // it.
    super.initParamsFromConfig(params);
    String targetLabelExp = params.get("targetnodelabels");
    if ((targetLabelExp == null || targetLabelExp.isEmpty())
        && getTargetTier() == null) {
      throw new IllegalArgumentException("targettier or targetnodelabels " +
          "params not configured, at least one param is required");
    }
    this.targetLabelExp = targetLabelExp;
  }

  public String getTargetLabelExp() {
    return targetLabelExp;
  }

  public void addPath(Path path, FileStatus status) {
    if (path == null) {
      return;
    }
    // MarkAction may already add the path for a tier change and record its old tier through
    // addOldTierForPath.
    super.addPath(path, status);

    String labelExp = status.getLabelExpression();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Node Label for path "
          + status.getPath() + " is "
          + (labelExp == null ? "unspecified" : labelExp));
    }
    if (targetLabelExp != null) {
      // A label that already matches ends here, but the path stays in the list if the tier check
      // above added it.
      if (targetLabelExp.equals(labelExp)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Node Label is already set to target " + targetLabelExp +
              ". No need to add path.");
        }
        return;
      } else {
        // Keeps the previous label, which may be null, for reverting.
        oldLabels.put(path.toString(), labelExp);
      }
      List<Path> pathsToActOn = getPathsToActOn();
      // could be duplicate path if targettier param exists
      if (pathsToActOn == null || !pathsToActOn.contains(path)) {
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
    StringBuilder strBuilder = getLogMessageBuilder();
    LOG.info("Will perform " + strBuilder);

    // The redo file is named by the current time in milliseconds under getOutPutDir. create with
    // overwrite false fails if that name exists, which ends the action before any path is changed.
    Path pathForFile = new Path(getOutPutDir(),
        String.valueOf(System.currentTimeMillis()) + ".redo");

    FSDataOutputStream fsout = null;
    try {
      fsout = pathForFile.getFileSystem(config).create(pathForFile, false);
      for (int i = 0; i < totalPaths; i++) {
        Path path = pathsToActOn.get(i);
        FileSystem fs = getFileSystem();
        Path p = path;
        if (fs instanceof ViewFileSystem) {
          p = fs.resolvePath(path);
        }
        // Each path is written with writeUTF, in resolved form when behind ViewFileSystem, and
        // hflush makes the list visible before any setting changes.
        fsout.writeUTF(p.toString());
      }
      fsout.hflush();
    } catch (IOException ioe) {
      LOG.warn("Unable to write to redo file. Cannot perform MOVE action " +
          "for configured file/folder " + getEffectivePath() +
          " and targettier" + getTargetTier());
      return false;
    } finally {
      IOUtils.closeStream(fsout);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Redo file " + pathForFile + " created for " +
          getActionType() + " action.");
    }

    Set<String> failedPaths = new HashSet<String>();
    List<String> pathsToMove = new ArrayList<>(totalPaths);
    List<String> movedPaths = new ArrayList<>(totalPaths);
    try {
      for (int i = 0; i < totalPaths; i++) {
        Path path = pathsToActOn.get(i);

        // set storage policy if specified in the policy. If fails to set, look
        // at next path. If successful, fall through and submit it to mover.
        boolean result = true;
        if (getTargetTier() != null) {
          try {
            getFileSystem().setStoragePolicy(pathsToActOn.get(i),
                getTargetTier());
            AutoDataMovementAuditLogger.logAuditEvent(true,
                "TargetPolicy is " + getTargetTier(),
                getActionType().toString(), path.toString(), null);
          } catch (Exception e) {
            LOG.warn("Exception while setting storage policy for Action - " +
                "MOVE.Path=" + path + ", Target tier=" + getTargetTier(), e);
            AutoDataMovementAuditLogger.logAuditEvent(false,
                "TargetPolicy is " + getTargetTier(),
                getActionType().toString(), path.toString(), null);
            result = false;
          }
        }
        // If the tier step failed for this path, the label is not attempted.
        if (result && targetLabelExp != null) {
          try {
            FileSystem fs = getFileSystem();
            Path p = getPath(path, fs);
            // Uses the file system of the possibly resolved path, so the DistributedFileSystem
            // cast reaches the client that owns it.
            fs = p.getFileSystem(config);
            ((DistributedFileSystem)fs).getClient().setLabelExpression(
                Path.getPathWithoutSchemeAndAuthority(p).toString(),
                targetLabelExp);
            AutoDataMovementAuditLogger.logAuditEvent(true,
                "Target node label is " + targetLabelExp,
                getActionType().toString(), path.toString(), null);
          } catch (Exception e) {
            LOG.warn("Exception while setting node label for Action - " +
                "MOVE.Path=" + path + ", Target node label=" + targetLabelExp, e);
            AutoDataMovementAuditLogger.logAuditEvent(false,
                "Target node label is " + targetLabelExp,
                getActionType().toString(), path.toString(), null);
            result = false;
          }
        }
        if (!result) {
          failedPaths.add(path.toString());
        } else {
          // movedPaths keeps the unresolved names that match the keys in oldTiers and oldLabels,
          // while pathsToMove holds resolved names for the Mover.
          movedPaths.add(path.toString());
          FileSystem fs =  getFileSystem();
          path = getPath(path, fs);
          pathsToMove.add(path.toString());
        }
      }

      // Counts only failures from the setting step; the Mover outcome is recorded later as a
      // PARTIAL or FAILED status.
      updateResultInXML(totalPaths, failedPaths.size());

      // invoke mover
      boolean needRedo = false;
      if (pathsToMove.isEmpty()) {
        LOG.info("No applicable paths to run mover on.");
        // With nothing to move, a revert is needed only if some path failed to take the new
        // settings.
        needRedo = !failedPaths.isEmpty();
      } else {
        try {
          Mover.MoverMode moverMode = Mover.MoverMode.STORAGEPOLICY;
          // Both targets give BOTH, a tier alone gives STORAGEPOLICY and a label alone gives
          // NODELABEL.
          if (getTargetTier() != null && targetLabelExp != null) {
            moverMode = Mover.MoverMode.BOTH;
          } else if (getTargetTier() != null) {
            moverMode = Mover.MoverMode.STORAGEPOLICY;
          } else if (targetLabelExp != null) {
            moverMode = Mover.MoverMode.NODELABEL;
          }
          LOG.info("Will run mover for " + pathsToMove.size()
              + " paths with " + moverMode + " mode.");
          if (LOG.isDebugEnabled()) {
            LOG.debug("Will run mover for paths: " + pathsToMove +
                (getTargetTier() != null ?
                  (", targettier: " + getTargetTier()) : "") +
                  (targetLabelExp != null ?
                      (", targetLabel: " + targetLabelExp) : ""));
          }
          int status = Mover.runMover(
              pathsToMove.toArray(new String[0]), config, moverMode);
          LOG.info("Mover finishes with status " +
              ExitStatus.getExitStatusAsString(status));
          if (status != ExitStatus.SUCCESS.getExitCode()) {
            // NO_MOVE_BLOCK and NO_MOVE_PROGRESS are reported as PARTIAL and trigger no revert.
            // Any other non-success status, or an exception from the Mover, reverts every changed
            // path.
            if (status == ExitStatus.NO_MOVE_BLOCK.getExitCode() ||
                status == ExitStatus.NO_MOVE_PROGRESS.getExitCode()) {
              updateResultInXML("PARTIAL");
            } else {
              needRedo = true;
              updateResultInXML("FAILED");
            }
          }
        } catch (Exception e) {
          LOG.warn("Exception while running mover for Action - " +
            "MOVE. Target tier=" + getTargetTier(), e);
          needRedo = true;
        }
      }

      if (needRedo) {
        // After a failed Mover run the paths whose settings were applied join the failed set, so
        // all of them get their old values back. For example, with 5 paths where 1 fails
        // setStoragePolicy and the Mover then fails, failedPaths holds 5 and the log reports 5
        // failed.
        failedPaths.addAll(movedPaths);
      }
      needRedo = !failedPaths.isEmpty();
      int totalFailedPaths = failedPaths.size();
      // The return value reflects only whether a revert was needed; a failed revert decides just
      // whether the redo file is kept.
      boolean success = !needRedo;
      if (needRedo) {
        success = revertStoragePoliciesAndNodeLabel(failedPaths);
      }
      if (success) {
        // successful, no need to keep redo file. If it fails, do not throw
        // exception.
        try {
          pathForFile.getFileSystem(config).delete(pathForFile, false);
          if (LOG.isDebugEnabled()) {
            LOG.debug("Deleted redo file" + pathForFile + " which created " +
                "for the " + getActionType() + " action.");
          }
        } catch (IOException e) {
          LOG.warn("Unable to delete redo file " + pathForFile, e);
        }
      }
      strBuilder.append(" has completed " + (needRedo ?
          "with failures." : "successfully."));
      strBuilder.append(" Number of paths to act on = " + totalPaths +
          ", Failed paths = " + totalFailedPaths);
      LOG.info(strBuilder);
      return !needRedo;
    } finally {
      // Runs on every exit after the redo file has been written.
      oldTiers.clear();
    }
  }

  private StringBuilder getLogMessageBuilder() {
    StringBuilder strBuilder = new StringBuilder(getActionType()
        + " action for configured file/folder " + getEffectivePath());
    if (getTargetTier() != null) {
      strBuilder.append(", Targettier=" + getTargetTier());
    }
    if (targetLabelExp != null) {
      strBuilder.append(", TargetLabel Expression=" + targetLabelExp);
    }
    return strBuilder;
  }

  /**
   * On ViewFileSystem returns the resolved target path; if resolving fails it logs the error and
   * returns the input path unchanged.
   */
  private Path getPath(Path path, FileSystem fs) {
    if (fs instanceof ViewFileSystem) {
      try {
        path = fs.resolvePath(path);
      } catch (IOException e) {
        LOG.warn("Failed to resolve path=" + path, e);
      }
    }
    return path;
  }

  public ActionType getActionType() {
    return ActionType.MOVE;
  }

  /**
   * Validate storage policy
   */
  protected void validateTargetTier() {
    // MOVE accepts five policy names; FROZEN, which MarkAction accepts, is rejected here.
    if (!(this.getTargetTier().equals("ALL_SSD") ||
        this.getTargetTier().equals("ONE_SSD") ||
        this.getTargetTier().equals("HOT") ||
        this.getTargetTier().equals("WARM") ||
        this.getTargetTier().equals("COLD"))) {
      throw new IllegalArgumentException("Invalid targettier - " +
          this.getTargetTier() + " specified.");
    }
  }

  public PolicyAction cloneAction(FileSystem fs) {
    return new MoveAction(this, fs);
  }

  public String toString() {
    return "Action [ type: MOVE, targettier: " + this.getTargetTier() + "]";
  }

  @Override
  void addOldTierForPath(String path, String oldTier) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Adding old tier " + oldTier + " for path " + path);
    }
    oldTiers.put(path, oldTier);
  }
}
