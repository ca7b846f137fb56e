/*
 * Runs one cluster-wide data movement pass as a Hadoop Tool. It loads action policies and builds
 * the configured DataMovementPolicy, initializes it, and then takes a lock by creating an id file
 * in the output directory. With the lock held, it evaluates the policy, sends the paths listed in
 * leftover redo files to the HDFS Mover, and runs each returned PolicyAction, turning the count of
 * failures into the exit status. Once runTool starts, its finally block closes the lock stream and
 * then writes the policy's XML document, deletes the id file if this run created it, closes the
 * file system and audits the finish. The outPutDir field is set in run and read by every helper,
 * so run must come before runTool.
 */
package com.huawei.hadoop.hdfs.datamovement;

import com.huawei.hadoop.hdfs.datamovement.policy.DataMovementPolicy;
import com.huawei.hadoop.hdfs.datamovement.policy.DefaultDataMovementPolicy;
import com.huawei.hadoop.hdfs.datamovement.policy.PolicyAction;
import com.huawei.hadoop.hdfs.datamovement.policy.PolicyActionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.ArrayUtils;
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
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.Time;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Main Class for Automation of data movement tasks which should always be
 * considered as single instance running at a time at cluster level. Tool main
 * function responsible to run the tool, it evaluates the data movement policy
 * and runs mover for paths pending from a previous run.
 */
public final class HDFSAutoDataMovementTool {
  protected HDFSAutoDataMovementTool() {
  }

  static final Logger LOG = LoggerFactory
      .getLogger(HDFSAutoDataMovementTool.class);

  /**
   * Scans the Mover's ExitStatus constants and returns the name of the first whose exit code
   * equals code; a code matching no constant yields "UNKNOWN".
   */
  public static String getExitStatusAsString(int code) {
    for (ExitStatus status : ExitStatus.values()) {
      if (status.getExitCode() == code) {
        return status.toString();
      }
    }
    return "UNKNOWN";
  }

  /**
   * Name of the lock file created under the output directory; it holds the host name of the
   * running instance.
   */
  static final String DATAMOVEMENT_ID = "datamovement.id";
  public static final String DATAMOVEMENT_SYSTEM_PATH = "/system/datamovement";
  /**
   * Configuration key for the output directory; DATAMOVEMENT_SYSTEM_PATH is used when it is unset.
   */
  public static final String DATAMOVEMENT_SYSTEM_OUTPUT_DIR =
      "dfs.auto.data.mover.output.dir";
  /**
   * Configuration key naming the XML output file; when unset, run uses the current time in
   * milliseconds.
   */
  public static final String DATAMOVEMENT_SYSTEM_OUTPUT_FILE =
      "dfs.auto.data.mover.id";
  /**
   * Configuration key for the policy class, which must be a DataMovementPolicy; the default is
   * DefaultDataMovementPolicy.
   */
  public static final String DFS_AUTO_DATAMOVEMENT_POLICY_CLASS =
      "dfs.auto-datamovement.policy.class";
  public static final String DFS_AUTO_DATAMOVEMENT_PROPERTY_NAME =
      "dfs.auto.data.mover.custome.actions";
  /**
   * Redo files are found with the glob "*" + REDO_SUFFIX directly under the output directory.
   */
  public static final String REDO_SUFFIX = ".redo";

  /**
   * Main class for automatic data movement idea is to define a process, which
   * need to be run at cluster level always.
   */
  static class Cli extends Configured implements Tool {
    /**
     * Null until run sets it; every path the helpers build is relative to it.
     */
    private Path outPutDir;

    /**
     * The id file is deleted only when this run created it, so a run that exits as a duplicate
     * leaves the other instance's lock in place. The file system is closed in every case.
     */
    private void cleanup(FileSystem fs, boolean createdIdFile) {
      if (fs != null) {
        if (createdIdFile) {
          String msg = "Failed to delete datamovement.id";
          deleteFile(new Path(outPutDir, DATAMOVEMENT_ID), fs, msg);
        }
        try {
          fs.close();
        } catch (IOException ioe) {
          LOG.warn("Unable to close file system.", ioe);
        }
      }
    }

    /**
     * Acts as a lock. An existing id file is opened for append and closed at once; if another
     * client still holds it open, HDFS rejects the append with AlreadyBeingCreatedException and
     * null is returned. Otherwise the file is stale and is deleted. The new file is created
     * without overwrite, hflushed so the host name is visible, and returned still open so this run
     * keeps holding it. Other remote errors are rethrown.
     */
    private OutputStream checkAndMarkRunning(FileSystem fs)
        throws IOException {
      try {
        Path path = new Path(outPutDir, DATAMOVEMENT_ID);
        if (fs.exists(path)) {
          IOUtils.closeStream(fs.append(path));
          fs.delete(path, true);
        }
        final FSDataOutputStream fsout = fs.create(path, false);
        fs.deleteOnExit(path);
        fsout.writeBytes(InetAddress.getLocalHost().getHostName());
        fsout.hflush();
        return fsout;
      } catch (RemoteException e) {
        if (AlreadyBeingCreatedException.class.getName()
            .equals(e.getClassName())) {
          return null;
        } else {
          throw e;
        }
      }
    }

    /**
     * Prepends "-p" to the path list before calling the Mover, e.g. ["/a", "/b"] becomes ["-p",
     * "/a", "/b"]. Returns false on a non-success exit code or any exception and never throws.
     */
    private boolean runMover(List<String> pathsForMover, Configuration conf) {
      boolean success = true;
      LOG.info("Mover needs to run for some pending paths from previous run. "
          + "Performing move action for " + pathsForMover.size() + " paths");
      if (LOG.isDebugEnabled()) {
        LOG.debug("Will run mover for paths: " + pathsForMover);
      }
      try {
        int code = ToolRunner.run(conf, new Mover.Cli(), ArrayUtils.add(
            pathsForMover.toArray(new String[pathsForMover.size()]), 0, "-p"));
        LOG.info("Mover finishes with status "
            + HDFSAutoDataMovementTool.getExitStatusAsString(code));
        if (code != ExitStatus.SUCCESS.getExitCode()) {
          success = false;
        }
      } catch (Exception e) {
        LOG.warn("Exception while running mover for redo paths", e);
        success = false;
      }
      return success;
    }

    /**
     * Main function to run the data movement tool. It takes no arguments and
     * fails with an invalid input status if any are supplied.
     */
    @Override
    public int run(String[] args) throws Exception {
      // ToolRunner has already removed generic options such as -D, so any argument left here
      // counts as invalid.
      if (args.length > 0) {
        return invalidInput();
      }
      LOG.info("");
      LOG.info("====================================================");
      AutoDataMovementAuditLogger.logAuditEvent(true, " Tool started",
          "STARTED", null, null);
      System.out.println("Starting data movement tool");
      LOG.info("Starting data movement tool");
      long startTime = Time.monotonicNow();
      Configuration conf = getConf();
      // Action policies are loaded from the tool's configuration, so -D settings count.
      PolicyActionFactory.loadActionPolicies(conf);

      // A time-based default gives each run its own output file unless the name is set in the
      // configuration.
      String moverId = conf.get(DATAMOVEMENT_SYSTEM_OUTPUT_FILE,
          System.currentTimeMillis() + "");
      outPutDir = new Path(conf.get(DATAMOVEMENT_SYSTEM_OUTPUT_DIR,
          DATAMOVEMENT_SYSTEM_PATH));
      // The file system is chosen from the output directory's scheme, so the lock, redo files and
      // output all live on it.
      FileSystem fs = outPutDir.getFileSystem(conf);
      if (fs == null) {
        throw new IOException("Cannot get file system.");
      }

      // ReflectionUtils passes conf to the new policy instance if it is Configurable.
      DataMovementPolicy policy = ReflectionUtils.newInstance(conf.getClass(
          DFS_AUTO_DATAMOVEMENT_POLICY_CLASS, DefaultDataMovementPolicy.class,
          DataMovementPolicy.class), conf);
      LOG.info("Using policy implementation - " + policy.getClass().getName());
      // Starts false so the finally block in runTool deletes no id file unless the lock was taken.
      boolean createdIdFile = false;
      return runTool(startTime, conf, moverId, fs, policy, createdIdFile);
    }

    private int runTool(long startTime, Configuration conf, String moverId,
        FileSystem fs, DataMovementPolicy policy, boolean createdIdFile)
            throws IOException {
      Document doc = null;
      OutputStream out = null;
      try {
        // Initialization runs before the lock is taken, so a failed init returns its own status
        // without touching the id file.
        DataMovementExitStatus retStatus = policy.init(fs, conf, outPutDir);
        if (retStatus != DataMovementExitStatus.SUCCESS) {
          System.err.println(
              "Policy initialization failed. Exiting...Check logs for more details.");
          return retStatus.getCode();
        }

        out = checkAndMarkRunning(fs);
        if (out == null) {
          System.err.println("Another instance of datamovement tool implementing mover actions is running. Exiting...");
          LOG.error("Another instance of datamovement tool implementing mover actions is running.");
          return DataMovementExitStatus.DUPLICATE_DATA_MOVEMENT_TOOL
              .getCode();
        }

        // Set only after the lock is held; the finally block reads this parameter to decide
        // whether to delete the id file.
        createdIdFile = true;

        // On an evaluation error doc stays null, so no output file is written, but the lock is
        // still released in the finally block.
        List<PolicyAction> actions = null;
        try {
          actions = policy.evaluatePolicies();
        } catch (Exception e) {
          String errorMsg =
              "Exception occurred while evaluating policies. Exiting...";
          LOG.error("Exception occurred while evaluating policies.", e);
          System.err.println(errorMsg);
          return DataMovementExitStatus.POLICY_EVALUATION_FAILURE.getCode();
        }
        doc = policy.getXmlDocument();

        // Redo paths are moved whether or not this run produced any actions.
        redoFile(conf, fs);

        String exitMsg;
        DataMovementExitStatus exitStatus = DataMovementExitStatus.SUCCESS;
        // Example: of 3 actions, 3 failures give ALL_ACTIONS_FAILED, 1 failure gives
        // SOME_ACTIONS_FAILED, and none gives SUCCESS.
        if (actions.isEmpty()) {
          exitMsg = "No actions to act upon.";
        } else {
          int numFailedActions = updateFailedActions(actions);
          int totalActions = actions.size();
          if (numFailedActions == totalActions) {
            exitStatus = DataMovementExitStatus.ALL_ACTIONS_FAILED;
          } else if (numFailedActions > 0) {
            exitStatus = DataMovementExitStatus.SOME_ACTIONS_FAILED;
          }
          exitMsg = exitStatus.getMessage();
        }

        return logTheToolEndMessage(startTime, exitStatus, exitMsg);
      } finally {
        // The lock stream is closed before writeOutputfile calls cleanup, which then deletes the
        // id file.
        IOUtils.closeStream(out);
        writeOutputfile(doc, moverId, fs, createdIdFile);
      }
    }

    /**
     * If globbing failed, statuses is null, the path list stays empty and the Mover is skipped.
     */
    private void redoFile(Configuration conf, FileSystem fs) {
      // Check for redo paths and run mover
      FileStatus[] statuses = this.readRedo(fs);
      List<String> pathsForMover = new ArrayList<>();
      List<Path> redoPaths = new ArrayList<>();
      if (statuses != null) {
        checkRedoFile(statuses, pathsForMover, redoPaths, fs);
      }

      runMoverForRedoFile(pathsForMover, redoPaths, fs, conf);
    }

    private FileStatus[] readRedo(FileSystem fs) {
      FileStatus[] statuses = null;
      try {
        Path redoPaths = new Path(outPutDir, "*" + REDO_SUFFIX);
        statuses = fs.globStatus(redoPaths);
      } catch (IOException e) {
        LOG.warn("Failed to get redo files from hdfs path " + outPutDir, e);
      }
      return statuses;
    }

    private int logTheToolEndMessage(long startTime,
        DataMovementExitStatus exitStatus, String exitMsg) {
      // Uses the monotonic clock so wall-clock changes do not skew the reported duration.
      long timeTaken = Time.monotonicNow() - startTime;
      String msg = "Tool finished in " + timeTaken + " ms. " + exitMsg;
      System.out.println(msg);
      LOG.info(msg);
      LOG.info(
          "=======================================================");
      return exitStatus.getCode();
    }

    /**
     * Runs act on every action in order and keeps going after failures, counting how many returned
     * false.
     */
    private int updateFailedActions(List<PolicyAction> actions) {
      int numFailedActions = 0;
      for (PolicyAction action : actions) {
        if (!action.act()) {
          numFailedActions++;
        }
      }
      return numFailedActions;
    }

    /**
     * Redo files are deleted only when the Mover succeeds, so after a failed move they stay and
     * are retried on the next run.
     */
    private void runMoverForRedoFile(List<String> pathsForMover,
        List<Path> redoPaths, FileSystem fs, Configuration conf) {
      if (!pathsForMover.isEmpty()) {
        System.out.println("Running mover for paths pending from previous run.");
        boolean success = runMover(pathsForMover, conf);
        if (success) {
          for (Path redoPath : redoPaths) {
            String msg = "Unable to delete file." + redoPath;
            deleteFile(redoPath, fs, msg);
          }
        }
      }
    }

    /**
     * Deletes without recursion and logs msg on an IOException instead of throwing.
     */
    private void deleteFile(Path redoPath, FileSystem fs, String msg) {
      try {
        fs.delete(redoPath, false);
      } catch (IOException e) {
        LOG.warn(msg, e);
      }
    }

    /**
     * Only regular files are read; directories that match the glob are skipped.
     */
    private void checkRedoFile(FileStatus[] statuses, List<String> pathsForMover,
        List<Path> redoPaths, FileSystem fs) {
      for (FileStatus status : statuses) {
        if (status.isFile()) {
          LOG.info("Reading redo file " + status.getPath());
          readRedo(pathsForMover, redoPaths, fs, status);
        }
      }
    }

    /**
     * Each record is read with readUTF until no bytes remain. Strings that Path rejects are
     * skipped. The file is added to redoPaths only when it was read without an IOException, but
     * paths read before such an error stay in pathsForMover.
     */
    private void readRedo(List<String> pathsForMover, List<Path> redoPaths,
        FileSystem fs, FileStatus status) {
      FSDataInputStream fis = null;
      try {
        fis = fs.open(status.getPath());
        while (fis.available() > 0) {
          String fileName = fis.readUTF();
          // Do not consider illegal paths
          try {
            new Path(fileName);
          } catch (IllegalArgumentException e) {
            LOG.info("Ignoring illegal path " + fileName);
            continue;
          }
          pathsForMover.add(fileName);
        }
        // Keeping track of processed redo files
        redoPaths.add(status.getPath());
      } catch (IOException e) {
        LOG.warn("Some problem occurred while reading redo file "
            + status.getPath(), e);
      } finally {
        IOUtils.closeStream(fis);
      }
    }

    private int invalidInput() {
      LOG.error("Tool received unexpected arguments. No arguments required.");
      System.err.println("Exiting " + HDFSAutoDataMovementTool.class
          .getSimpleName() + " as unnecessary arguments supplied in command.");
      return DataMovementExitStatus.CONFIG_OR_INVALID_INPUT.getCode();
    }

    /**
     * Serializes the policy's DOM document to outPutDir/moverId, overwriting any file of that
     * name, only when doc is not null. Write errors are logged and not thrown, and cleanup and the
     * finish audit run after the write.
     */
    private void writeOutputfile(Document doc, String moverId,
        FileSystem fs, boolean createdIdFile) {
      //output file
      FSDataOutputStream outStream = null;
      if (doc != null) {
        String outPath = outPutDir + "/" + moverId;
        try {
          LOG.info("Writing output file " + outPath);
          outStream = fs.create(new Path(outPath), true);
          TransformerFactory tFactory = TransformerFactory.newInstance();
          // Secure processing is turned on before the transformer is created.
          tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
          tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
          tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
          Transformer transformer = tFactory.newTransformer();
          DOMSource source = new DOMSource(doc);
          StreamResult result = new StreamResult(outStream);
          transformer.transform(source, result);
        } catch (IOException | TransformerException e) {
          LOG.error("Error while writing output file " + outPath, e);
        } finally {
          IOUtils.cleanupWithLogger(LOG, outStream);
        }
      }
      cleanup(fs, createdIdFile);
      AutoDataMovementAuditLogger.logAuditEvent(true, " Tool finished",
          "FINISHED", "NA", "NA");
    }
  }

  /**
   * HdfsConfiguration adds the HDFS default and site resources, and ToolRunner applies generic
   * options before calling Cli.run.
   */
  public static void main(String[] args) {
    try {
      // Any Throwable in the run exits with INTERNAL_ERROR.
      int res =
          ToolRunner.run((new HdfsConfiguration()), new Cli(), args);
      System.exit(res);
    } catch (Throwable e) {
      LOG.error("Exiting due to an exception.", e);
      System.err.println("Exiting " + HDFSAutoDataMovementTool.class
          .getSimpleName() + " due to an exception");
      System.exit(DataMovementExitStatus.INTERNAL_ERROR.getCode());
    }
  }
}
