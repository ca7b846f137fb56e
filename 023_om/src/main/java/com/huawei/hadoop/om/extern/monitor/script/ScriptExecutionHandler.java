/*
 * Contract for running a command with a timeout, extra environment entries and a logging switch,
 * returning the exit code and captured texts as a ScriptExecutionResult.
 */
package com.huawei.hadoop.om.extern.monitor.script;

import java.util.Map;

public interface ScriptExecutionHandler
{
    ScriptExecutionResult execute(String[] commands, int timeOutInterval,
        Map<String, String> env, boolean shouldLog);
    
    ScriptExecutionResult executeLocalShell(String[] cmd, int executionTimeout,
        Map<String, String> envMap, boolean shouldLog);
}
