package com.huawei.hadoop.om.common;

import com.huawei.hadoop.om.common.heartbeat.HeartBeatResponse;
import com.huawei.hadoop.om.common.heartbeat.HeartbeatInfo;
import com.huawei.hadoop.om.common.node.NodeRegistrationRequest;
import com.huawei.hadoop.om.common.node.NodeRegistrationResponse;

import org.apache.hadoop.ipc.VersionedProtocol;
import org.apache.hadoop.security.KerberosInfo;

/**
 * The serverPrincipal value is a configuration key, not a principal. It must stay equal to
 * OMS_SECURITY_PRINCIPAL.
 */
@KerberosInfo(serverPrincipal = "oms.security.principal")
public interface AgentControllerCommunicationProtocol extends VersionedProtocol {
  /**
   * Hadoop RPC checks this version between client and server, so changing it splits agents from
   * the controller.
   */
  public static final long versionID = 0L;

  /*
   * Invoked by NodeAgent to inform the controller about the node it is running
   * on.
   */
  public NodeRegistrationResponse registerNode(NodeRegistrationRequest request);

  /*
   * Get the heartBeat message and return next action to the agent.
   */
  public HeartBeatResponse nodeHeartbeat(HeartbeatInfo heartbeatInfo);
}
