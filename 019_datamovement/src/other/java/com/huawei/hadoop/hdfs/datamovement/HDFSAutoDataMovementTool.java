/*
 * Runs a policy-driven HDFS data movement job from the command line. The Cli tool loads a
 * pluggable policy, initialises it against an output directory and evaluates it into a list of
 * actions. It also replays mover paths left in redo files by earlier runs. When moving is needed,
 * it first claims an id file in the output directory so that only one mover-running instance
 * proceeds. It then runs every action and maps the failure count to an exit status; a finally
 * block writes the policy's XML document to an output file and releases the id file and file
 * system.
 */
package com.huawei.hadoop.hdfs.datamovement;

import com.huawei.hadoop.hdfs.datamovement.policy.DataMovementPolicy;
import com.huawei.hadoop.hdfs.datamovement.policy.DefaultDataMovementPolicy;
import com.huawei.hadoop.hdfs.datamovement.policy.PolicyAction;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.protocol.AlreadyBeingCreatedException;
import org.apache.hadoop.hdfs.server.balancer.ExitStatus;
import org.apache.hadoop.hdfs.server.mover.Mover;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.ipc.RemoteException;
import org.apache.hadoop.util.Time;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.w3c.dom.Document;

public final class HDFSAutoDataMovementTool {

  private static final Log LOG = 
      LogFactory.getLog(HDFSAutoDataMovementTool.class);
  
  /** the name of the id file that is used to guarantee that only
   * one HDFSAutoDataMovementTool is running among the users. **/
  static final String DATAMOVEMENT_ID = "datamovement.id";


  /**
   * Default output directory, used when DATAMOVEMENT_SYSTEM_OUTPUT_DIR is not set.
   */
  public static final String DATAMOVEMENT_SYSTEM_PATH =
      "/system/datamovement";

  /**
   * Configuration key whose value overrides the output directory that holds the id file, the redo
   * files and the XML output.
   */
  public static final String DATAMOVEMENT_SYSTEM_OUTPUT_DIR =
     "dfs.auto.data.mover.output.dir";
  
  /**
   * Configuration key naming the XML output file within the output directory; when it is unset,
   * run uses the current time in milliseconds as the name.
   */
  public static final String DATAMOVEMENT_SYSTEM_OUTPUT_FILE =
      "dfs.auto.data.mover.id";
  
  /**
   * Files directly in the output directory whose names end with this suffix are treated as redo
   * files, and their contents are replayed through the mover at start-up.
   */
  public static final String REDO_SUFFIX = ".redo";
  
  private HDFSAutoDataMovementTool() {
  }
  
  /**
   * Tool run through ToolRunner, which fills in the Configured configuration before calling run.
   */
  static class Cli extends Configured implements Tool {
    /**
     * Set at the start of run and read by checkAndMarkRunning and cleanup, so both may only be
     * called after run has resolved it.
     */
    private Path outPutDir;

    /**
     * Cleanup all resouces exclusively for this tool.
     */
    private void cleanup(FileSystem fs, OutputStream out, 
        boolean createdIdFile) {
      
      // The stream is closed before the delete, so the id file is no longer open for writing when
      // it is removed; a null stream is tolerated.
      IOUtils.closeStream(out);
      if (fs != null) {
        // The id file is deleted only when this run created it, so a duplicate-instance exit
        // leaves the other instance's file in place.
        if (createdIdFile) {
          try {
            fs.delete(new Path(outPutDir, 
                HDFSAutoDataMovementTool.DATAMOVEMENT_ID), true);
          } catch (IOException ioe) {
            LOG.warn("Failed to delete datamovement.id", ioe);
          }
        }
        // Failures are logged and swallowed so that cleanup, which runs from a finally block,
        // never replaces the exit code being returned.
        try {
          fs.close();
        } catch (IOException ioe) {
          LOG.warn("Unable to close file system.", ioe);
        }
      }
    }
    
    /**
     * Claims the single-instance lock. Returns an open stream on the id file holding this host's
     * name, or null when the file is still open for writing by another client; other exceptions
     * propagate to run.
     */
    private OutputStream checkAndMarkRunning(FileSystem fs)
        throws IOException {
      try {
        final Path path = new Path(outPutDir, 
            HDFSAutoDataMovementTool.DATAMOVEMENT_ID);
        if (fs.exists(path)) {
          // Check that the file is really writable - i.e it isn't left over
          // because the process has died
          IOUtils.closeStream(fs.append(path));
          // The append succeeded, so no live writer holds the file; the stale file is removed so
          // that create can take it.
          fs.delete(path, true);
        }
        // overwrite is false, so creation fails rather than replacing a file another instance
        // created in the meantime.
        final FSDataOutputStream fsout = fs.create(path, false);
        // mark as delete-on-exit
        fs.deleteOnExit(path);

        // The host name is written and flushed so that the file identifies the instance holding
        // the lock while the stream stays open.
        fsout.writeBytes(InetAddress.getLocalHost().getHostName());
        fsout.hflush();
        // The caller keeps this stream open for the whole run; the open file is what a concurrent
        // instance's append runs into.
        return fsout;
      } catch (RemoteException e) {
        // Only a RemoteException naming AlreadyBeingCreatedException is read as a duplicate
        // instance; any other remote failure is rethrown.
        if (AlreadyBeingCreatedException.class.getName()
            .equals(e.getClassName())) {
          return null;
        } else {
          throw e;
        }
      }
    }
    
    /**
     * Runs the HDFS Mover once over all pending redo paths. Returns true only when the Mover exits
     * with ExitStatus.SUCCESS; any other code or any exception yields false, which keeps the redo
     * files for the next run.
     */
    private boolean runMover(List<String> pathsForMover,
        Configuration conf) {
      
      boolean success = true;
        LOG.info("Mover needs to run for some pending paths from previous run. "
            + "Performing move action for " + pathsForMover.size() + " paths");
        if (LOG.isDebugEnabled()) {
          LOG.debug("Will run mover for paths: " + pathsForMover);
        }
        try {
          int code = Mover.runMover(pathsForMover.toArray(new String[0]),
              conf);
          LOG.info("Mover finishes with status "
              + ExitStatus.getExitStatusAsString(code));
          if (code != ExitStatus.SUCCESS.getExitCode()) {
            success = false;
          }
        } catch (Exception e) {
          LOG.warn("Exception while running mover for redo paths", e);
          success = false;
        }
      return success;
    }
    
    @SuppressWarnings({ "resource", "rawtypes", "unchecked" })
    @Override
    public int run(String[] args) throws Exception {
      
      // ToolRunner has already consumed generic options such as -D, so any remaining argument is
      // rejected with exit code 3.
      if (args.length > 0) {
        LOG.error("Tool received unexpected arguments. "
            + "No arguments required.");
        System.err.println("Exiting " + 
            HDFSAutoDataMovementTool.class.getSimpleName() +
            " as unnecessary arguments supplied in command.");
        return DataMovementExitStatus.CONFIG_OR_INVALID_INPUT.getCode();
      }
      
      LOG.info("");
      LOG.info("=================================================================================");
      AutoDataMovementAuditLogger.logAuditEvent(true, " Tool started", "STARTED", null, null);
      System.out.println("Starting data movement tool");
      LOG.info("Starting data movement tool");
      // A monotonic clock keeps the reported duration unaffected by wall-clock changes.
      long startTime = Time.monotonicNow();
      
      Configuration conf = getConf();
      Document doc = null;
      // The default name is the start time in milliseconds, so each unconfigured run writes a
      // distinct XML output file.
      String moverId = conf.get(DATAMOVEMENT_SYSTEM_OUTPUT_FILE,
          System.currentTimeMillis() + "");
      
      outPutDir = new Path(conf.get(DATAMOVEMENT_SYSTEM_OUTPUT_DIR,
          HDFSAutoDataMovementTool.DATAMOVEMENT_SYSTEM_PATH));
      FileSystem fs = outPutDir.getFileSystem(conf);
      if (fs == null) {
        throw new IOException("Cannot get file system.");
      }
      
      // The policy class comes from configuration and falls back to DefaultDataMovementPolicy; it
      // must implement DataMovementPolicy.
      DataMovementPolicy policy = (DataMovementPolicy) conf.getInstance(
          "dfs.auto-datamovement.policy.class",
          DataMovementPolicy.class,
          DefaultDataMovementPolicy.class);

      LOG.info("Using policy implementation - " + policy.getClass().getName());
      
      OutputStream out = null;
      // Records whether this run owns the id file, so that cleanup deletes the file only in that
      // case.
      boolean createdIdFile = false;
      try {
        // init runs inside the try so the finally block still closes the file system on an early
        // return; doc is still null here, so no output file is written.
        DataMovementExitStatus retStatus = policy.init(fs, conf, outPutDir);
        if (retStatus != DataMovementExitStatus.SUCCESS) {
          System.err.println("Policy initialization failed. Exiting..."
              + "Check logs for more details.");
          return retStatus.getCode();
        }
        
        List<PolicyAction> actions = null;
        try {
          actions = policy.evaluatePolicies();
        } catch (Exception e) {
          LOG.error("Exception occurred while evaluating policies.", e);
          System.err.println("Exception occurred while evaluating policies. "
              + "Exiting...");
          return DataMovementExitStatus.POLICY_EVALUATION_FAILURE.getCode();
        }
        
        // From here on doc may be set, so every later return, including the duplicate-instance
        // exit, still writes the XML output in the finally block.
        doc = policy.getXmlDocument();

        // Only MOVE actions need the single-instance lock; runs with other action types and no
        // redo paths skip it.
        boolean hasMoveAction = false;
        for (PolicyAction action: actions) {
          if (action.getActionType() == PolicyAction.ActionType.MOVE) {
            hasMoveAction = true;
            break;
          }
        }
        
        FileStatus[] statuses = null;
        try {
          // The glob matches every name ending in .redo directly under the output directory, e.g.
          // a.redo but not a.redo.tmp.
          final Path redoPaths = new Path(outPutDir, "*" + REDO_SUFFIX);
          statuses = fs.globStatus(redoPaths);
        } catch (IOException e) {
          // A failed listing is not fatal: statuses stays null and the run proceeds without redo
          // work.
          LOG.warn("Failed to get redo files from hdfs path " + outPutDir, e);
        }
        
        List<String> pathsForMover = new ArrayList<String>();
        List<Path> redoPaths = new ArrayList<Path>();
        if (statuses != null) {
          for (FileStatus status: statuses) {
            // Directories that match the pattern are skipped.
            if (status.isFile()) {
              LOG.info("Reading redo file " + status.getPath());
              FSDataInputStream fis = null;
              try {
                fis = fs.open(status.getPath());
                // Each redo file is read as a sequence of readUTF strings until no bytes remain.
                while(fis.available() > 0) {
                  final String fileName = fis.readUTF();
                  try {
                    // The Path constructor is used only to validate the string; rejected strings
                    // are logged and skipped.
                    new Path(fileName);
                  } catch (IllegalArgumentException e) {
                    LOG.info("Ignoring illegal path " + fileName);
                    continue;
                  }
                  pathsForMover.add(fileName);
                }
                // A redo file is queued for deletion only after it was read without error, so a
                // file that failed mid-read is kept; paths read from it before the failure still
                // go to the mover.
                redoPaths.add(status.getPath());
              } catch (IOException e) {
                LOG.warn(
                    "Some problem occurred while reading redo file " +
                        status.getPath(), e);
              } finally {
                IOUtils.closeStream(fis);
              }
            }
          }
        }
        
        // The lock is taken before any moving, both for replayed redo paths and for MOVE actions.
        if (hasMoveAction || !pathsForMover.isEmpty()) {
          out = checkAndMarkRunning(fs);
          if (out == null) {
            System.err
                .println("Another instance of datamovement tool "
                    + "implementing mover actions is running. Exiting...");
            LOG.error("Another instance of datamovement tool "
                + "implementing mover actions is running.");
            return DataMovementExitStatus.DUPLICATE_DATA_MOVEMENT_TOOL
                .getCode();
          }
          // Set only after the lock is acquired, so a duplicate-instance exit never deletes the
          // other instance's id file.
          createdIdFile = true;
        }
        
        if (!pathsForMover.isEmpty()) {
          System.out.println("Running mover for paths pending from "
              + "previous run.");
          final boolean success = runMover(pathsForMover, conf);
          // Redo files are deleted only when the mover succeeded; otherwise they remain and are
          // replayed on the next run, while the policy actions below run either way.
          if (success) {
            for (Path redoPath: redoPaths) {
              try {
                fs.delete(redoPath, false);
              } catch (IOException e) {
                LOG.warn("Unable to delete redo file." + redoPath, e);
              }
            }
          }
        }


        // perform the actions
        DataMovementExitStatus exitStatus = DataMovementExitStatus.SUCCESS;
        String exitMsg = "";
        // No actions still counts as SUCCESS, with exit code 0.
        if (actions.isEmpty()) {
          exitMsg = "No actions to act upon.";
        } else {
          int numFailedActions = 0;
          for (PolicyAction action: actions) {
            // Every action is attempted even after earlier failures; only the count of false
            // results decides the status.
            if (!action.act()) {
              numFailedActions++;
            }
          }
          int totalActions = actions.size();
          // Example: 3 actions with 3 failures give ALL_ACTIONS_FAILED (7); with 1 failure they
          // give SOME_ACTIONS_FAILED (6); with none they give SUCCESS (0).
          if (numFailedActions == totalActions) {
            exitStatus = DataMovementExitStatus.ALL_ACTIONS_FAILED;
          } else if (numFailedActions > 0) {
            exitStatus = DataMovementExitStatus.SOME_ACTIONS_FAILED;
          }
          exitMsg = exitStatus.getMessage();
        }
        
        long timeTaken = Time.monotonicNow() - startTime;
        String msg = "Tool finished in " + timeTaken + " ms. " + exitMsg;
        System.out.println(msg);
        LOG.info(msg);
        LOG.info("=================================================================================");
        return exitStatus.getCode();
      } finally {
        FSDataOutputStream outStream = null;
        if (doc != null) {
          // The output path is the output directory joined with moverId, and any existing file of
          // that name is overwritten.
          final String outPath = outPutDir + "/" + moverId;
          try {
            LOG.info("Writing output file " + outPath);
            outStream = fs.create(new Path(outPath), true);
            
            TransformerFactory tFactory = TransformerFactory.newInstance();

            Transformer transformer = tFactory.newTransformer();          
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(outStream);
            // A Transformer created without a stylesheet copies the DOM document unchanged to the
            // HDFS stream.
            transformer.transform(source, result);
          } catch (IOException|TransformerException e) {
            // Write failures are only logged, so they never change the exit code already being
            // returned.
            LOG.error("Error while writing output file " + outPath, e);
          } finally{
            IOUtils.cleanup(LOG, new Closeable[]{outStream});
          }
        }
        
        // Runs after the output is written because cleanup closes the file system that the write
        // uses.
        cleanup(fs, out, createdIdFile);
        AutoDataMovementAuditLogger.logAuditEvent(true, " Tool finished", "FINISHED", null, null);
      }
    }
  }
  
  /**
   * Exits with the code returned by run; any Throwable, including one thrown from run, exits with
   * INTERNAL_ERROR (100).
   */
  public static void main(String[] args) {
    try {
      int res = ToolRunner.run(new HdfsConfiguration(), new Cli(), args);
      System.exit(res);
    } catch (Throwable e) {
      LOG.error("Exiting due to an exception.", e);
      System.err.println("Exiting " + HDFSAutoDataMovementTool.class.getSimpleName() +
          " due to an exception");
      System.exit(DataMovementExitStatus.INTERNAL_ERROR.getCode());
    }
  }
}
