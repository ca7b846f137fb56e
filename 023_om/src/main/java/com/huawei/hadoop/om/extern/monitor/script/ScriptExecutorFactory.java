/*
 * Keeps one process-wide ScriptExecutionHandler, a LinuxScriptExecutionHandler by default;
 * setHandler replaces it for every later getHandler call.
 */
package com.huawei.hadoop.om.extern.monitor.script;

public class ScriptExecutorFactory
{
    private static ScriptExecutionHandler handler = new LinuxScriptExecutionHandler();

    public static ScriptExecutionHandler getHandler()
    {
        return handler;
    }
    
    public static void setHandler(ScriptExecutionHandler handler)
    {
        ScriptExecutorFactory.handler = handler;
    }
}
