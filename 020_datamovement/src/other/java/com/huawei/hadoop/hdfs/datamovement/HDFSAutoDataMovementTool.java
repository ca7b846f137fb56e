/*
 * Runs one pass of automated HDFS data movement: a Hadoop Tool loads a configurable policy,
 * evaluates it into actions and runs them, after first re-running the Mover for paths left in redo
 * files by earlier runs. A marker file in the output directory is created without overwrite, holds
 * the host name and stays open for the whole run, so a second instance finds it and exits. Once
 * policy initialisation starts, a finally block always writes the policy's XML document, if any,
 * to a file named by the mover id. It then deletes the marker only if this run created it, closes
 * the file system and logs the finish audit event. main loads action policies, runs the tool
 * through ToolRunner and maps any throwable to the internal-error exit code.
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

/**
 * Main tool
 */
public final class HDFSAutoDataMovementTool {

    protected HDFSAutoDataMovementTool() {
    }

    static final Log LOG = LogFactory.getLog(HDFSAutoDataMovementTool.class);

    /**
     * Name of the marker file under the output dir; while one run holds it open for writing,
     * another run cannot take it over.
     */
    static final String DATAMOVEMENT_ID = "datamovement.id";

    /** The output dir path in (hdfs path) for mover to write the output files */
    public static final String DATAMOVEMENT_SYSTEM_PATH = "/system/datamovement";

    /** The output dir for mover to write the output files */
    public static final String DATAMOVEMENT_SYSTEM_OUTPUT_DIR = "dfs.auto.data.mover.output.dir";

    /** The output file for mover to write the output file */
    public static final String DATAMOVEMENT_SYSTEM_OUTPUT_FILE = "dfs.auto.data.mover.id";

    /* Policy class parameter */
    public static final String DFS_AUTO_DATAMOVEMENT_POLICY_CLASS =
        "dfs.auto-datamovement.policy.class";

    public static final String DFS_AUTO_DATAMOVEMENT_PROPERTY_NAME =
        "dfs.auto.data.mover.custome.actions";

    /**
     * Files in the output dir matching "*" plus this suffix are read as lists of paths still
     * pending from an earlier run.
     */
    public static final String REDO_SUFFIX = ".redo";

    /**
     * Get the exit status name for an exit code
     * 
     * @param exitCode
     * @return String
     */
    public static String getExitStatusAsString(int exitCode) {
        // Linear scan of the ExitStatus constants; the code of ExitStatus.SUCCESS returns that
        // constant's string form.
        for (ExitStatus exitStatus : ExitStatus.values()) {
            if (exitStatus.getExitCode() == exitCode) {              
                return exitStatus.toString();               
            }
        }
        // Codes matching no ExitStatus constant, for example the tool's own DataMovementExitStatus
        // codes, fall through to this.
        return "UNKNOWN";
    }

    /**
     * getConf() returns the configuration that ToolRunner sets before calling run.
     */
    static class Cli extends Configured implements Tool {

     
        /**
         * Set at the start of run and read by every helper below, so the helpers must only be
         * called after run has set it.
         */
        private Path outPutDir;
   
        /**
         * Deletes the id file if it was created and closes the file system.
         */
        private void cleanup(FileSystem fs, boolean runningFlag) {
            if (null!=fs) {
                // Only a run that created the marker deletes it, so an instance that found another
                // one running leaves the other's marker in place.
                if (runningFlag) {
                    try {
                        fs.delete(new Path(outPutDir, DATAMOVEMENT_ID), true);
                    } catch (IOException ioe) {
                        LOG.warn("Failed to delete " + DATAMOVEMENT_ID, ioe);
                    }
                }
                try {
					// Closing the file system also removes paths registered with deleteOnExit,
					// including the marker.
					fs.close();
				} catch (IOException ioe) {
					LOG.warn("Unable to close file system."
							, ioe);
				}
            }           
           
        }

        /**
         * Creates the id file in the output dir, writes the local host name into it
         * and returns its open stream. An existing id file is appended to once and
         * then deleted before the new one is created.
         *
         * Returns null if the id file is already being created by another instance.
         */
        private OutputStream checkAndMarkRunning(FileSystem fs)
            throws IOException {
         
        	try {              
                
                final Path path = new Path(outPutDir, DATAMOVEMENT_ID);
                if (fs.exists(path)) {               
                    // existing id file: open for append once, then remove it
                    IOUtils.closeStream(fs.append(path));
                    fs.delete(path, true);
                }
                // Overwrite is false, so a marker created by another instance in the meantime is
                // not replaced.
                final FSDataOutputStream fsout = fs.create(path, false);
                // mark path to be deleted when filesystem is closed
                fs.deleteOnExit(path);
                fsout.writeBytes(InetAddress.getLocalHost().getHostName());
                // hflush makes the host name visible to readers while the stream stays open; the
                // caller keeps it open until the run ends so the write lease acts as the lock.
                fsout.hflush();
                return fsout;
            } catch(RemoteException e) {
                // RemoteException wraps the server-side exception, so its type is checked by class
                // name; any other remote error propagates to run.
                if(AlreadyBeingCreatedException.class.getName().equals(e.getClassName())){
                    return null;
                } else {
                    throw e;
                }
            }
        }

        /**
         * Returns false on a non-success exit code or any exception, which makes the caller keep
         * the redo files for the next run.
         */
        private boolean runMover(List<String> pathsForMover, Configuration conf){
        	
        	boolean success = true;
            LOG.info("Mover needs to run for some pending paths from previous run. Performing move action for "+pathsForMover.size()+" paths");
            if(LOG.isDebugEnabled()){
            	LOG.debug("Will run mover for paths: "+pathsForMover);
            }
            try {
                // The collected path strings are passed as the Mover's arguments.
                int resExitCode = Mover.runMover(pathsForMover.toArray(new String[pathsForMover.size()]), conf);
                LOG.info("Mover finishes with status "+getExitStatusAsString(resExitCode));
                if (resExitCode != ExitStatus.SUCCESS.getExitCode()) {
                    success = false;
                }
            } catch (Exception e) {
                LOG.warn("Exception while running mover for redo paths", e);
                success = false;
            }
            return success;
        }
        
        public int run(String[] args) throws Exception {
        	
            // ToolRunner strips generic options such as -D before calling run, so any argument
            // left over is rejected.
            if(args.length>0){
            	return invalidInput();
            }
            
            LOG.info("");
            LOG.info("====================================================");
            
            AutoDataMovementAuditLogger.logAuditEvent(true, " Tool started", "STARTED", null, null);
            
            System.out.println("Starting data movement tool");
            LOG.info("Starting data movement tool");

            long startTime = Time.monotonicNow();

            final Configuration conf = getConf();

            Document doc=null;
        
            // Defaults to the current time in milliseconds; the value becomes the output XML file
            // name.
            final String moverId = conf.get(DATAMOVEMENT_SYSTEM_OUTPUT_FILE,(System.currentTimeMillis() + ""));
         
            // Default matches DATAMOVEMENT_SYSTEM_PATH.
            outPutDir = new Path(conf.get(DATAMOVEMENT_SYSTEM_OUTPUT_DIR, "/system/datamovement"));
         
           
            FileSystem fs = outPutDir.getFileSystem(conf);
         
            if(null == fs){
            	throw new IOException("Cannot get file system.");
            }
         
          
            // Initialize the policy
            DataMovementPolicy policy = (DataMovementPolicy) conf.getInstance(
                DFS_AUTO_DATAMOVEMENT_POLICY_CLASS, DataMovementPolicy.class,
                DefaultDataMovementPolicy.class);
            LOG.info("Using policy implementation - " + policy.getClass().getName());
           
            OutputStream out = null;
           
            boolean runningFlag = false;
            try {
                // Initialisation runs before the marker is taken; on failure the finally block
                // still runs with runningFlag false, so no marker is deleted.
                DataMovementExitStatus retStatus = policy.init(fs, conf, outPutDir);
                if (retStatus != DataMovementExitStatus.SUCCESS) {
                    System.err
                        .println("Policy initialization failed. Exiting...Check logs for more details.");
                    return retStatus.getCode();
                }
                out = checkAndMarkRunning(fs);
               
                // Null means another instance holds the marker open.
                if(null==out){
                	System.err
                	.println("Another instance of datamovement tool implementing mover actions is running. Exiting...");
                	LOG.error("Another instance of datamovement tool implementing mover actions is running.");
                	return DataMovementExitStatus.DUPLICATE_DATA_MOVEMENT_TOOL.getCode();
                }
                
                // now started.
                runningFlag = true;
               
                
                List<PolicyAction> actions = null;
                try {
                    // On failure the finally block still deletes this run's marker, but doc is
                    // still null, so no output file is written.
                    actions = policy.evaluatePolicies();
                } catch (Exception e) {
                	LOG.error("Exception occurred while evaluating policies.", e);
                    System.err
                        .println("Exception occurred while evaluating policies. Exiting...");                
                    return DataMovementExitStatus.POLICY_EVALUATION_FAILURE.getCode();
                }
                // Read after evaluation so the document reflects it; it is written in the finally
                // block.
                doc = policy.getXmlDocument();            

                // Check redo file for pending paths if any.
                FileStatus[] statuses=null;
                try {
                	 Path redoPaths = new Path(outPutDir, "*"+REDO_SUFFIX);
                     statuses = fs.globStatus(redoPaths);
				} catch (IOException e) {
					LOG.warn("Failed to get redo files from hdfs path "+outPutDir, e);
				}
                
                List<String> pathsForMover = new ArrayList<String>();
                List<Path> redoPaths = new ArrayList<>();       
                if(null!=statuses){       
                	checkRedoFile(statuses, pathsForMover, redoPaths, fs);
                }
                
                // Pending paths from earlier runs are moved before this run's actions; their redo
                // files are deleted only if the Mover succeeds.
                runMoverForRedoFile(pathsForMover, redoPaths, fs, conf);

                DataMovementExitStatus exitStatus = DataMovementExitStatus.SUCCESS;
                String exitMsg = "";
                // No actions counts as SUCCESS.
                if (actions.isEmpty()) {
                    exitMsg = "No actions to act upon.";
                } else {
                    int numFailedActions = 0;
                    for (PolicyAction action : actions) {
                        if (!action.act()) {
                            numFailedActions++;
                        }
                    }
                    int totalActions = actions.size();                   
                    // Example with three actions: three failures give ALL_ACTIONS_FAILED, one
                    // gives SOME_ACTIONS_FAILED, none leaves SUCCESS; totalActions is never zero
                    // here because the list is non-empty.
                    if (numFailedActions == totalActions) {
                        exitStatus = DataMovementExitStatus.ALL_ACTIONS_FAILED;
                    } else if (numFailedActions > 0) {
                        exitStatus = DataMovementExitStatus.SOME_ACTIONS_FAILED;
                    }
                    exitMsg = exitStatus.getMessage();
                }

                // Monotonic time keeps wall-clock adjustments out of the duration.
                long timeTaken = Time.monotonicNow() - startTime;
                String msg = "Tool finished in " + timeTaken + " ms." + " " + exitMsg;
                System.out.println(msg);
                LOG.info(msg);
                LOG.info("=======================================================");
                return exitStatus.getCode();
            } finally {
            	if(null!=out){                
                    // The marker stream is closed before writeOutputfile deletes the marker and
                    // closes the file system.
                    IOUtils.closeStream(out);
                }
                writeOutputfile(doc, moverId, fs, runningFlag);
            }
        }

		private void runMoverForRedoFile(List<String> pathsForMover, List<Path> redoPaths,
				FileSystem fs, Configuration conf) {
			if (!pathsForMover.isEmpty()) {
			    System.out.println("Running mover for paths pending from previous run.");
			    boolean success = runMover(pathsForMover, conf);
			    if (success) {
			        // Only redo files that were read to the end are in redoPaths; all of them are
			        // deleted together after one successful Mover run.
			        for (Path redoPath : redoPaths) {
			            try {
			                fs.delete(redoPath, false);
			            } catch (IOException e) {
			            	LOG.warn("Unable to delete redo file."+redoPath, e);
			            }
			        }
			    }
			}
		}

		private void checkRedoFile(FileStatus[] statuses,List<String> pathsForMover,List<Path> redoPaths,FileSystem fs) {
			
			// Glob matches that are directories are skipped.
			for (FileStatus status : statuses) {
                if (status.isFile()) {
                    LOG.info("Reading redo file " + status.getPath());
                    FSDataInputStream fis = null;
                    try {
						fis = fs.open(status.getPath());				
                    // Each entry is a length-prefixed modified UTF-8 string as produced by
                    // writeUTF. If a read fails partway, entries already read stay in
                    // pathsForMover but the file is not added to redoPaths, so it is kept for a
                    // later run.
                    while (fis.available() > 0) {
                        String fileName = fis.readUTF();
                        try {
                            // Constructed only to validate the string; a string that Path rejects
                            // is logged and skipped.
                            new Path(fileName);
                        } catch (IllegalArgumentException e) {
                            LOG.info("Ignoring illegal path " + fileName);
                            continue;
                        }
                        pathsForMover.add(fileName);
                    }
                    redoPaths.add(status.getPath());
                    } catch (IOException e) {
                    	LOG.warn("Some problem occurred while reading redo file "
                                + status.getPath(), e);
					}finally{
						IOUtils.closeStream(fis);
					}
                }
            }
		}

		private int invalidInput(){
        	
        	LOG.error("Tool received unexpected arguments. No arguments required." );
        	           
        	System.err.println("Exiting " + HDFSAutoDataMovementTool.class.getSimpleName()
                    + " as unnecessary arguments supplied in command.");
        	return DataMovementExitStatus.CONFIG_OR_INVALID_INPUT.getCode();
        
        }
		
		/**
		 * With moverId "run42" and the default dir, the output goes to /system/datamovement/run42
		 * and overwrites any existing file. Write errors are only logged, so cleanup and the audit
		 * event still happen.
		 */
		private void writeOutputfile(Document doc, String moverId,FileSystem fs,boolean runningFlag){
			
			  FSDataOutputStream outStream = null;
		        if (doc != null) {
		            String outPath = outPutDir+"/"+moverId;           
					
		            try {
		            	LOG.info("Writing output file " + outPath);
		                outStream = fs.create(new Path(outPath), true);
		                TransformerFactory tFactory = TransformerFactory.newInstance();
		                // A transformer built without a stylesheet copies the DOM unchanged to the
		                // stream as XML.
		                Transformer transformer = tFactory.newTransformer();
		                DOMSource source = new DOMSource(doc);
		                StreamResult result = new StreamResult(outStream);
		                transformer.transform(source, result);
		            } catch (IOException | TransformerException e) {
		            	LOG.error("Error while writing output file " + outPath, e);
		            }  finally{
					    // Handles a null stream when create itself failed.
					    IOUtils.cleanup(LOG, outStream);
					}
		        }
		        // Runs even when doc is null, so the marker and file system are handled on every
		        // path through run's finally block.
		        cleanup(fs, runningFlag);
		        
		        AutoDataMovementAuditLogger.logAuditEvent(true, " Tool finished", "FINISHED",
		                 "NA", "NA");
		}
    }

    public static void main(String[] args) {
        try {
        	
            // Action policies are loaded before the tool runs, since policy evaluation produces
            // the actions.
            PolicyActionFactory.loadActionPolicies(new HdfsConfiguration());
            int res = ToolRunner.run(new HdfsConfiguration(), new Cli(), args);
            System.exit(res);
        } catch (Throwable e) {
        	// Any throwable, including one thrown from run or from loading action policies, exits
        	// with INTERNAL_ERROR.
        	LOG.error("Exiting due to an exception.", e);
            System.err
                .println("Exiting " + HDFSAutoDataMovementTool.class.getSimpleName() + " due to an exception");
            System.exit(DataMovementExitStatus.INTERNAL_ERROR.getCode());
        }
    }

}
