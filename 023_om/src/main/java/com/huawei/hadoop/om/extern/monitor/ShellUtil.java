/*
 * Runs shell commands through the handler from ScriptExecutorFactory, passing the same time limit
 * on each call. getResult runs one command string and turns empty input, a nonzero exit code or
 * any thrown error into an empty string, so callers cannot tell a failure from empty output.
 * executeShellScript hands back the raw result instead.
 */
package com.huawei.hadoop.om.extern.monitor;

import com.huawei.hadoop.om.extern.monitor.script.ScriptExecutionResult;
import com.huawei.hadoop.om.extern.monitor.script.ScriptExecutorFactory;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ShellUtil.class);

    /**
     * Shared limit passed as the second argument to both handler calls in this class.
     */
    private static int SCRIPT_EXECUTION_DEFAULT_VALUE = 900000;

    private static Properties prop = new Properties();

    public static String getResult(String command) {
        if (StringUtils.isEmpty(command)) {
            LOG.error("Execute scription error, for null == command or \"\" == command");
            return "";
        }

        try {
            ScriptExecutionResult execute = ScriptExecutorFactory.getHandler().execute(
                    new String[]{command},
                    SCRIPT_EXECUTION_DEFAULT_VALUE,
                    null, false);
            // Only exit code 0 returns the output; any other code gives an empty string.
            if (0 != execute.getExitCode()) {
                LOG.warn("Execution of the command failed. ");
                return "";
            } else {
                return execute.getOutput();
            }
        } catch (Throwable e) {
            LOG.warn("Faild to get metric.");
        }
        return "";
    }

    /**
     * A missing key gives null, which parseInt rejects with NumberFormatException, so both missing
     * and non-numeric values yield defaultValue; for example, " 42 " gives 42 after trimming and
     * "4x" gives the default.
     */
    private int getInt(String key, int defaultValue) {
        String property = getTrimmed(prop.getProperty(key));
        int value;
        try {
            value = Integer.parseInt(property);
        } catch (NumberFormatException nfe) {
            value = defaultValue;
        }
        return value ;
    }

    private String getTrimmed(String value) {
        if (null == value) {
            return null;
        }
        return value.trim();
    }

    /**
     * Unlike getResult, goes through executeLocalShell, takes a full argument array and returns
     * the result as is, leaving the exit code check to the caller.
     */
    public static ScriptExecutionResult executeShellScript(String[] cmd) {
        return ScriptExecutorFactory.getHandler().executeLocalShell(
                cmd,
                SCRIPT_EXECUTION_DEFAULT_VALUE,
                null,
                false);
    }
}
