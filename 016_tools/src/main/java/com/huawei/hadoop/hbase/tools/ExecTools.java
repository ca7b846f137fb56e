/*
 * Parses command-line flags, picks one HBase check tool and runs it through ToolRunner with this
 * tool's configuration, returning the check's result as the process exit status. main builds an
 * HBase configuration and hands control to run. run scans every argument before choosing, then
 * tests the flags in a fixed order, so only the first one set is run. execute wraps the chosen
 * tool with start, finish and mismatch logging.
 */
package com.huawei.hadoop.hbase.tools;

import com.huawei.hadoop.hbase.tools.alarm.SystemTableChecker;
import com.huawei.hadoop.hbase.tools.health.AvailabilityCheck;
import com.huawei.hadoop.hbase.tools.health.RoleHealthChecker;
import com.huawei.hadoop.hbase.tools.prestart.PreStartCheck;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Description: HBase utility class
 */
public class ExecTools extends Configured implements Tool {
    private static final Log LOG = LogFactory.getLog(ExecTools.class);

    /**
     * Set by run while scanning arguments and never cleared, so a second run on the same instance
     * keeps flags from earlier calls.
     */
    private boolean healthCheck = false;
    private boolean prestartCheck = false;
    private boolean systemTableCheck = false;
    private boolean rolehealth = false;

    @Override
    public int run(String[] args) throws Exception
    {
        for (int i = 0; i < args.length; i++) {
            String cmd = args[i];
            if ("-health".equals(cmd)) {
                healthCheck = true;
            }
            if ("-prestart".equals(cmd)) {
                prestartCheck = true;
            }
            if ("-syscheck".equals(cmd)) {
                systemTableCheck = true;
            }
            if ("-rolehealth".equals(cmd))
            {
                rolehealth = true;
            }
        }

        // Precedence ignores argument order: with "-syscheck -health" the availability check runs
        // and the system table check does not.
        if (healthCheck) {
            return execute("HBase Health Availability Check.",
                    new AvailabilityCheck(), null, 0);
        } else if (prestartCheck) {
            return execute("HBase Prestart Check.", new PreStartCheck(), null,
                    0);
        } else if (systemTableCheck) {
            return execute("HBase System Table Check.",
                    new SystemTableChecker(), null, 0);
        }
        else if (rolehealth) {
            // Only this branch forwards the arguments to the tool, including the "-rolehealth"
            // flag itself.
            return execute("HBase Cluster Role Health Check.",
                    new RoleHealthChecker(), args, 0);
        }
        // With no recognised flag nothing runs and the exit code is 0.
        return 0;
    }

    private int execute(String toolMessage, Tool tool, String[] args,
            int expectedResult) throws Exception {
        LOG.info("Starting " + toolMessage);
        LOG.info(getConf());
        int res = ToolRunner.run(getConf(), tool, args);
        // Every caller passes 0, so any nonzero tool result is logged and returned unchanged,
        // while a match is returned as 0.
        if (res != expectedResult) {
            LOG.error(toolMessage + "returned " + res + ", expected "
                    + expectedResult);
            return res;
        }
        LOG.info("Successfully completed " + toolMessage);
        return 0;
    }

    public static void main(String[] args) throws Exception {
        try {
            System.exit(ToolRunner.run(HBaseConfiguration.create(),
                    new ExecTools(), args));
        } catch (Exception e) {
            LOG.error("tool throw exception.", e);
            throw e;
        }
    }
}
