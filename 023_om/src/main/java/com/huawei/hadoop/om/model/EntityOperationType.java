package com.huawei.hadoop.om.model;

/**
 * Enumerates all possible operation types during installing cluster, 
 * uninstalling cluster, upgrading cluster, restoring cluster, committing
 * cluster and repairing cluster.
 */
public enum EntityOperationType {

  /**
   * Default type. Means that no operation is running now.
   */
  NO_OPERATION,
  
  /**
   * Installing cluster operation.
   */
  INSTALL_CLUSTER,
  
  /**
   * Uninstalling cluster operation.
   */
  UNINSTALL_CLUSTER,
  
  /**
   * Upgrading cluster operation.
   */
  UPGRADE_CLUSTER,
  
  /**
   * Restoring cluster operation.
   */
  RESTORE_CLUSTER,
  
  /**
   * Committing cluster operation.
   */
  COMMIT_CLUSTER,
  
  /**
   * Repairing cluster operation.
   */
  REPAIR_CLUSTER
  
}
