/*
 * RPC protocol built on Hadoop's VersionedProtocol, with the Kerberos server principal read from
 * the oms.security.principal key. It submits a maintenance action and queries results either by
 * action id or with no arguments.
 */
package com.huawei.hadoop.om.common.maintenance;

import org.apache.hadoop.ipc.VersionedProtocol;
import org.apache.hadoop.security.KerberosInfo;

@KerberosInfo(serverPrincipal = "oms.security.principal")
public interface MaintenanceCommunicationPortocol extends VersionedProtocol {

	public static final long versionID = 0;

	public MaintenanceActionResponse maintenance(
			MaintenanceAction maintenanceAction);

	public MaintenanceActionResponse queryMaintenanceResult(String actionId);

	public MaintenanceActionNodeResponse queryMaintenanceResult();
}
