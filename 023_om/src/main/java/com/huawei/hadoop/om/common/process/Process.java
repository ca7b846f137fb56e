package com.huawei.hadoop.om.common.process;

import com.huawei.hadoop.om.common.node.ScriptExecutionResult;

/**
 * Control and status of one managed process. The state and configuration directory are read and
 * set through it, and start and stop return a ScriptExecutionResult.
 */
public interface Process {
    /**
     * @return the name of the process
     */
    String getName();

    /**
     * @return the status
     */
    ProcessStatus getProcessStatus();

    /**
     * @param processStatus
     *            the processStatus to set
     */
    void setProcessStatus(ProcessStatus processStatus);

    /**
     * @return the operational state
     */
    ProcessOperationalState getOperationalState();

    /**
     * @param operationalState
     *            the operationalState to set
     */
    void setOperationalState(ProcessOperationalState operationalState);

    /**
     * @return the installation home
     */
    String getInstallationHome();

    /**
     * @return the installation package name
     */
    String getInstallationPackage();

    /**
     * @return the conf directory
     */
    String getConfDir();

    /**
     * @param confDir
     *            the confDir to set
     */
    void setConfDir(String confDir);

    ScriptExecutionResult start();

    ScriptExecutionResult stop();

}
