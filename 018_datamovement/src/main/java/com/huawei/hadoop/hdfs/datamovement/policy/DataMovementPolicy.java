package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.DataMovementExitStatus;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.w3c.dom.Document;

/**
 * Policy of the data movement tool, loaded from dfs.auto-datamovement.policy.class: reads the
 * policy, finds the actions to run and keeps the XML document the report is written from.
 */
public interface DataMovementPolicy {

  DataMovementExitStatus init(FileSystem fs, Configuration conf, Path outDir);

  List<PolicyAction> evaluatePolicies() throws Exception;

  Document getXmlDocument();
}
