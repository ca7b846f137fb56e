/*
 * Three-valued health state for a node: good, bad or unknown.
 */
package com.huawei.hadoop.om.common.node;

public enum NodeStatus
{
  GOOD, BAD, UNKNOWN;
}
