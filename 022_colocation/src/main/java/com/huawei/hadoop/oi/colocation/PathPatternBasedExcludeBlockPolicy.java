/*
 * Decides whether a block belongs to a co-located file by asking the connector for the block's
 * file name and matching it against path prefixes read during init. The connector passed to init
 * must be a FileNameNameNodeConnector, or the cast throws ClassCastException. Until init adds
 * prefixes, every block is reported as not co-located.
 */
package com.huawei.hadoop.oi.colocation;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.server.balancer.NameNodeConnector;

import stubs.balancer.FileNameNameNodeConnector;

public class PathPatternBasedExcludeBlockPolicy implements ExcludeBlockPolicy {
  static final Log LOG = LogFactory
      .getLog(PathPatternBasedExcludeBlockPolicy.class);

  private FileNameNameNodeConnector nnc;

  private Set<String> colocationPrefixes = new HashSet<String>(8);

  @Override
  public void init(Configuration conf, NameNodeConnector nnc)
      throws IOException {
    this.nnc = (FileNameNameNodeConnector) nnc;
    String pattern = conf
        .get("oi.dfs.colocation.file.pattern");
    if (StringUtils.isBlank(pattern)) {
      LOG.warn("oi.dfs.colocation.file.pattern is not configured or empty. If don't "
          + "configure this colocation blocks also may move while balancing. "
          + "This should leave empty or not configure only if no colocation files "
          + "are present in the cluster");
      // Returning here leaves the prefix set empty, so isBlockColocated answers false for every
      // block.
      return;
    }

    LOG.info("The file pattern configured with "
        + "oi.dfs.colocation.file.pattern"
        + " property is: " + pattern);
    // Entries are not trimmed, so "/a, /b" stores " /b" with its leading space.
    String[] split = pattern.split(",");
    for (String pathPrefix : split) {
      colocationPrefixes.add(pathPrefix);
    }
  }

  @Override
  public boolean isBlockColocated(ExtendedBlock block) throws IOException {
    // Skips the file name lookup when nothing could match.
    if (colocationPrefixes.isEmpty() || block == null) {
      return false;
    }

    String fileName = ""; 
    try {
      fileName = nnc.getFileName(block);
    } catch (Throwable e) {
      LOG.debug("Exception while retrieving the block details", e);
      // When throwable occurred at the time of getting file also, we should
      // exclude the block. otherwise while removing the above exclude block
      // policy or failover, it may try to move the block which will cause data
      // corruption.
      return true;
    }
    // With prefixes "/coloc/" and "/hbase/", a file "/coloc/part-0" matches the first and returns
    // true, while "/tmp/x" falls through to false.
    for (String path : colocationPrefixes) {
      if (fileName.startsWith(path)) {
        return true;
      }
    }
    return false;
  }
}
