package com.huawei.hadoop.oi.colocation;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hdfs.protocol.DatanodeInfo;

/**
 * This is the comparator to decide which DN responsible for particular
 * colocation block.
 * 
 */
class DataNodeComparator implements Comparator<DatanodeInfo>, Serializable {

  private static final long serialVersionUID = 313182340551157555L;

  // Map from node address to the locators placed on that node.
  private Map<String, Set<String>> nodeToLocatorsMap = new HashMap<String, Set<String>>(
      16);

  /**
   * Keeps the caller's map itself, so later changes to it affect the ordering.
   */
  DataNodeComparator(Map<String, Set<String>> nodeToLocatorMap) {
    this.nodeToLocatorsMap = nodeToLocatorMap;
  }

  /*
   * Used to compare the DN's and choose the DN which has least DA's count.
   */
  @Override
  public int compare(DatanodeInfo node1, DatanodeInfo node2) {
    // The lookup key is the transfer address with hostname. A node missing from the map counts as
    // holding zero locators.
    Set<String> firstLocatorIdList = nodeToLocatorsMap.get(node1
        .getXferAddrWithHostname());
    Set<String> secondLocatorIdList = nodeToLocatorsMap.get(node2
        .getXferAddrWithHostname());
    int firstNodeDACount = firstLocatorIdList != null ? firstLocatorIdList
        .size() : 0;
    int secondNodeDACount = secondLocatorIdList != null ? secondLocatorIdList
        .size() : 0;
    // Sorts nodes holding fewer locators first. Both counts are non-negative, so the difference
    // cannot overflow.
    return firstNodeDACount - secondNodeDACount;
  }
}
