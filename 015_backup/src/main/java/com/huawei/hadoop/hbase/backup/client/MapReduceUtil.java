package com.huawei.hadoop.hbase.backup.client;

import java.io.Closeable;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.mapred.YARNRunner;
import org.apache.hadoop.mapreduce.Cluster;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.JobStatus;

/**
 * Operation for MapReduce.
 * <br>
 *
 */
public class MapReduceUtil implements Closeable {

    private final Log LOG = LogFactory.getLog(getClass().getName());
    private Configuration conf;
    private YARNRunner yarn;

    /**
     * Constructor.
     *
     * @param conf The client Configuration.
     */
    public MapReduceUtil(Configuration conf) {
        // A null configuration falls back to a fresh HBase configuration, and the YARN runner used
        // for status queries is built from the same one.
        this.conf = conf == null ? HBaseConfiguration.create() : conf;
        yarn = new YARNRunner(this.conf);
    }

    /**
     * Submit backup MapReduce job.
     * <br>
     *
     * @param jobName MapReduce job name.
     * @param tableName HBase table name.
     * @param outputDir Output directory.
     * @param startTime Backup start time.
     * @param endTime Backup end time.
     * @return The created job.
     * @throws IOException if creating job fails.
     */
    public Job submitBackupJob(String jobName, String tableName,
                               String outputDir, long startTime, long endTime) throws IOException {
        // Each job gets its own configuration built from conf, so settings made while creating the
        // job stay out of the shared one.
        Configuration config = HBaseConfiguration.create(conf);
        return Export.createSubmittableJob(config, jobName, tableName, outputDir, startTime, endTime);
    }

    /**
     * Submit restore job.
     * <br>
     *
     * @param jobName MapReduce job name.
     * @param tableName HBase table name.
     * @param input Input directory.
     * @param output Output directory.
     * @return The created job.
     * @throws IOException if creating job fails.
     */
    public Job submitRestoreJob(String jobName, String tableName,
                                String input, String output) throws IOException {
        Configuration config = HBaseConfiguration.create(conf);
        return Import.createSubmittableJob(config, jobName, tableName, input, output);

    }

    /**
     * Query YARN for the status of a job.
     * <br>
     *
     * @param jobID MapReduce job ID, returned by submitBackupJob or
     *              submitRestoreJob
     * @return Job status, or null if the jobID is empty or no status was found.
     * @throws IOException if query fails.
     * @throws java.lang.IllegalArgumentException  If the jobID is not legal.
     * @throws java.lang.InterruptedException if interrupted.
     */
    public JobStatus queryJobStatusByID(String jobID)
            throws IOException, IllegalArgumentException, InterruptedException {
        // A null or empty ID is logged and answered with null rather than an exception. Callers
        // get the same result as for a job with no status.
        if (StringUtils.isEmpty(jobID)) {
            LOG.error("The jobID cannot be empty.");
            return null;
        }
        // specially, no need to catch IllegalArgumentException, let client catch it.
        JobStatus jobState = yarn.getJobStatus(JobID.forName(jobID));
        // Null here means YARN returned no status for a well-formed ID.
        if (null == jobState) {
            LOG.error("Failed to get the jobState for requested jobid.");
            return null;
        }
        return jobState;
    }

    /**
     * Query YARN for the status of a job by the given name.
     * <br>
     *
     * @param jobName MapReduce job name.
     * @return Job status, or null if no such job was found.
     * @throws IOException if query fails.
     * @throws java.lang.InterruptedException if interrupted.
     */
    public JobStatus queryJobStatusByName(String jobName)
            throws IOException, InterruptedException {

        if (StringUtils.isEmpty(jobName)) {
            LOG.error("The job name cannot be empty.");
            return null;
        }

        // Every job YARN knows of is listed and searched by name. Names need not be unique, so the
        // first match in array order is returned.
        JobStatus[] jobs = yarn.getAllJobs();
        if (null == jobs) {
            LOG.error("Failed to get all jobs.");
            return null;
        }
        for (JobStatus job : jobs) {
            String curName = job.getJobName();
            // Jobs with no name are skipped and never match.
            if (null != curName && curName.equals(jobName)) {
                return job;
            }
        }
        LOG.info("The requested job does not exist.");
        return null;
    }

    /**
     * Kills a submitted job. If job has finished, then
     * nothing occurs.
     * <br>
     *
     * @param jobID The job ID to kill.
     * @return true, whether the job was killed, could not be found
     *         or had already finished.
     * @throws IOException if talking to the cluster fails.
     * @throws java.lang.InterruptedException if interrupted.
     */
    public boolean killJob(String jobID)
            throws IOException, InterruptedException {
        // When no JobID comes back, the kill counts as done and true is returned, as for an
        // unknown job.
        JobID id = JobID.forName(jobID);
        if (null == id) {
            LOG.debug("Cannot find job " + jobID);
            return true;
        }

        return killJob(JobID.forName(jobID));
    }

    /**
     * Kills a submitted job. If job has finished, then
     * nothing occurs.
     * <br>
     *
     * @param jobID The job ID to kill.
     * @return true, whether the job was killed, could not be found
     *         or had already finished.
     * @throws IOException if talking to the cluster fails.
     * @throws java.lang.InterruptedException if interrupted.
     */
    public boolean killJob(JobID jobID)
            throws IOException, InterruptedException {
        LOG.debug("Start to kill job " + jobID + '.');
        // A new Cluster is opened for each call and always closed in the finally block.
        Cluster cluster = new Cluster(conf);
        try {
            Job job = cluster.getJob(jobID);
            if (job == null) {
                LOG.debug("Cannot find job " + jobID);
            } else {
                JobStatus.State state = job.getStatus().getState();
                // A job that has already ended is left alone, so killing twice is harmless.
                if (isFinishedState(state)) {
                    LOG.debug("Could not mark the job "
                            + jobID
                            + " as killed, as it has already "
                            + state
                            + '.');
                } else {
                    job.killJob();
                    LOG.debug("Killed job " + jobID);

                }
            }
        } finally {
            try {
                // A close failure is only logged, so it never hides the result of the kill or an
                // exception thrown above.
                cluster.close();
            } catch (IOException e) {
                LOG.warn("Cluster close failed.");
            }
        }
        // Any normal return is true. Failures reach the caller only as exceptions.
        return true;
    }

    /**
     * Returns true if the state is one that means the job has completed, either
     * successfully, or through an error or cancel.
     * <br>
     *
     * @param state Job state.
     * @return Whether the job is finished.
     */
    public boolean isFinishedState(JobStatus.State state) {
        // Every state other than PREP or RUNNING counts as finished, including SUCCEEDED, FAILED
        // and KILLED.
        return state != JobStatus.State.PREP && state != JobStatus.State.RUNNING;
    }

    @Override
    public void close() throws IOException {
        yarn.close();
    }
}
