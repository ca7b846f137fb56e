/*
 * Forces written data to disk and runs a filesystem sync script in the background. The two sync
 * overloads flush a FileOutputStream and then sync its descriptor, logging rather than throwing on
 * failure. addSyncTask queues a SyncTask on a shared pool of six threads, which runs the
 * reliability script through the launcher and logs its exit code.
 */
package com.huawei.hadoop.om.common.utils;

import com.huawei.hadoop.om.extern.monitor.ShellUtil;
import com.huawei.hadoop.om.extern.monitor.script.ScriptExecutionResult;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sync IO util.
 *
 */
public class SyncIOUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SyncIOUtil.class);

    private static final String AGENT_HOME = "/opt/huawei/Bigdata/nodeagent";

    private static final String AGENT_SCRIPT_LAUNCH = AGENT_HOME
            + "/bin/scriptLauncher.sh";

    private static final String AGENT_OM_RELIABILITY_SCRIPT = AGENT_HOME
            + "/reliability/bin/reliability.sh";

    private static final int DEFAULT_POOL_SIZE = 6;

    /**
     * Only FileOutputStream instances can be synced; any other stream, not just null, takes the
     * else branch and is only logged.
     */
    public final static void sync(OutputStream os) {

        if (null != os && os instanceof FileOutputStream) {

            FileOutputStream fos = (FileOutputStream) os;
            try {
                // Flushing first moves buffered bytes to the descriptor so fd.sync can push them
                // to the device; the sync is still tried if the flush fails.
                fos.flush();

            } catch (IOException e) {

                LOG.warn("flush OutputStream error");

            }

            try {

                FileDescriptor fd = fos.getFD();

                fd.sync();

            } catch (IOException e) {

                LOG.warn("sync OutputStream error");

            }

        } else {
            LOG.warn("input OutputStream instance is null");
        }
    }

    /**
     * Chosen by the compiler over the OutputStream overload whenever the argument's static type is
     * FileOutputStream.
     */
    public final static void sync(FileOutputStream fos) {


        if (null != fos) {
            try {

                fos.flush();

            } catch (IOException e) {

                LOG.warn("flush FileOutputStream error");

            }

            try {

                FileDescriptor fd = fos.getFD();

                fd.sync();

            } catch (IOException e) {

                LOG.warn("sync FileOutputStream error");

            }

        } else {

            LOG.warn("input FileOutputStream instance is null");

        }
    }

    /**
     * A ScheduledThreadPoolExecutor with six core threads; execute runs each task without delay,
     * so up to six syncs run at once and the rest wait in the queue.
     */
    private static ThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(
            DEFAULT_POOL_SIZE);

    public synchronized static void addSyncTask(String path) {
        pool.execute(new SyncTask(path));
    }

    static class SyncTask implements Runnable {

        private String path = null;

        public SyncTask(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            ScriptExecutionResult result = ShellUtil
                    .executeShellScript(new String[]{AGENT_SCRIPT_LAUNCH,
                            AGENT_OM_RELIABILITY_SCRIPT, "default"});
            // The path is only checked for null and logged; the script always gets the fixed
            // argument "default".
            if (null == path) {
                LOG.debug("No given path.");
            }
            int exitCode = result.getExitCode();
            // Exit code 0 means success; any other value is logged as a warning and nothing is
            // retried.
            if (0 != exitCode) {
                LOG.warn("Failed to syncfs /opt /etc. exitCode=" + exitCode);
            } else {
                LOG.info("Succeed to syncfs /opt /etc.");
            }
        }
    }

}
