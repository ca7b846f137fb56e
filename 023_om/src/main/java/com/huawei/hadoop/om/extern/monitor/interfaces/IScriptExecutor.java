/*
 * Runs a command array against a target IP and port, optionally over SSH.
 */
package com.huawei.hadoop.om.extern.monitor.interfaces;

import com.huawei.hadoop.om.extern.monitor.script.ScriptExecutionResult;

public interface IScriptExecutor {

    ScriptExecutionResult commandExecute(String[] cmdString, String targetIP, int port, boolean sshFlag);
}
