/**
 * Marks the package as limited to HDFS and its interfaces as unstable.
 */
@InterfaceAudience.LimitedPrivate("HDFS")
@InterfaceStability.Unstable
package com.huawei.hadoop;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
