/**
 * Marks the package as public, evolving API using Hadoop's interface annotations.
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
package com.huawei.hadoop.hdfs.datamovement;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
