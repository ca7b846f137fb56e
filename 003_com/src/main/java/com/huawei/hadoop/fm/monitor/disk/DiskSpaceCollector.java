/*
 * Reports how much space the HBase root directory uses on HDFS, and how much it may use, in
 * megabytes plus a percentage. The single instance is built lazily on the first getInstance call.
 * It loads core-site, hdfs-site and hbase-site from the first directory under $BIGDATA_HOME/etc
 * whose canonical path ends in HMaster. getHbaseDiskData then resolves hbase.rootdir against that
 * configuration, asks HDFS for a content summary and fills a fresh data object. Setup failures are
 * only logged, so the configuration then simply lacks those files.
 */
package com.huawei.hadoop.fm.monitor.disk;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public final class DiskSpaceCollector
{
  private static final Log LOG = LogFactory.getLog(DiskSpaceCollector.class);
  /**
   * Bytes per megabyte (2^20); integer division truncates, so 5,242,880 bytes gives 5 and
   * 1,048,575 bytes gives 0.
   */
  private static final int MB_CONVERT_UNIT = 1048576;
  private static final int PERCENTAGE_UNIT = 100;
  /**
   * Filled once by the constructor and only read afterwards by getHbaseDiskData.
   */
  private final Configuration conf = new Configuration();

  private DiskSpaceCollector() {
    initConfig();
  }

  private void initConfig() {
    LOG.info("HbaseDiskCollector Init Started");
    String bigdata_home = getFMInstallRoot();
    doInit(bigdata_home);
  }

  private void doInit(String bigdata_home) {
    if (StringUtils.isBlank(bigdata_home)) {
      LOG.error("Unable to locate installation directory.");
      return;
    }

    File parentDir = new File(bigdata_home + "/etc");

    // listFiles returns null when etc is missing or unreadable, and its order is unspecified, so
    // with several matching directories which one is used is not fixed.
    File[] hMasterConfDirArr = parentDir.listFiles(new HMasterConfFileFilter());
    if ((null == hMasterConfDirArr) || (hMasterConfDirArr.length < 1) || (hMasterConfDirArr[0] == null)) {
      LOG.error("Unable to locate HMaster conf directory.");
      return;
    }

    File hMasterConfDir = hMasterConfDirArr[0];

    LOG.info("Initializing HMaster conf.");
    try {
      // An IOException from getCanonicalPath skips the resources not yet added; for keys set in
      // several files, the resource added later wins.
      Path coreSitePath = new Path(new File(hMasterConfDir, "core-site.xml").getCanonicalPath());
      this.conf.addResource(coreSitePath);

      Path hdfsSitePath = new Path(new File(hMasterConfDir, "hdfs-site.xml").getCanonicalPath());
      this.conf.addResource(hdfsSitePath);

      Path hbaseSitePath = new Path(new File(hMasterConfDir, "hbase-site.xml").getCanonicalPath());
      this.conf.addResource(hbaseSitePath);
    } catch (IOException e) {
      LOG.error("Unable to init HMaster config object.", e);
      return;
    }
    LOG.info("HbaseDiskCollector Init HMaster config success.");
  }

  private String getFMInstallRoot()
  {
    return System.getenv("BIGDATA_HOME");
  }

  public DiskSpaceCollectorData getHbaseDiskData() {
    DiskSpaceCollectorData data = new DiskSpaceCollectorData();
    String rootDirStr = this.conf.get("hbase.rootdir");
    if (StringUtils.isBlank(rootDirStr)) {
      LOG.warn("hbase.rootdir is not configured.");
      return data;
    }
    Path rootDir = new Path(rootDirStr);
    try
    {
      LOG.debug("HbaseDiskCollector collecting data from hbase.rootdir=" + rootDir);
      FileSystem fs = rootDir.getFileSystem(this.conf);

      // Other file systems, such as a local rootdir, leave every field at zero.
      if ((fs instanceof DistributedFileSystem)) {
        DistributedFileSystem distributedFileSystem = (DistributedFileSystem)fs;
        ContentSummary cs = distributedFileSystem.getContentSummary(rootDir);

        long diskspaceQuota = cs.getSpaceQuota();

        // A space quota of zero or less means none is set, so the whole cluster capacity is used
        // as the total instead.
        if (diskspaceQuota <= 0L) {
          diskspaceQuota = distributedFileSystem.getStatus().getCapacity();
        }
        LOG.info("HbaseDiskCollector got diskspaceQuota=" + diskspaceQuota);
        data.setDiskspaceM(diskspaceQuota / MB_CONVERT_UNIT);
        // Space consumed counts every replica, so it can exceed the logical data size.
        data.setDiskspaceUsedM(cs.getSpaceConsumed() / MB_CONVERT_UNIT);
        // Can go negative when consumption exceeds the quota or capacity.
        data.setDiskspaceNonUsedM(data.getDiskspaceM() - data.getDiskspaceUsedM());
        // Guards the division; with a total of 0 the rate stays 0.
        if (data.getDiskspaceM() > 0L) {
          BigDecimal usedDecimal = new BigDecimal(data.getDiskspaceUsedM());
          BigDecimal totalDecimal = new BigDecimal(data.getDiskspaceM());

          // Rounded half-up to one decimal, e.g. used 1 and total 3 give 100/3 = 33.3, and used
          // 250 and total 1000 give 25.0.
          data.setDiskspaceUsedRate(usedDecimal.multiply(new BigDecimal(PERCENTAGE_UNIT)).divide(totalDecimal, 1, RoundingMode.HALF_UP).floatValue());
        }
      }
    } catch (IOException e) {
      // Both remote calls precede the setters, so on failure the returned object keeps all
      // defaults.
      LOG.warn("Get HBase root dir Space quota failed!", e);
    }

    return data;
  }

  public static DiskSpaceCollector getInstance()
  {
    return DiskSpaceCollectorSingletonLazyHolder.INSTANCE;
  }

  /**
   * The JVM runs class initialization once and thread-safely, so the constructor runs a single
   * time, on first use.
   */
  private static class DiskSpaceCollectorSingletonLazyHolder {
    private static final DiskSpaceCollector INSTANCE = new DiskSpaceCollector();
  }

  private static final class HMasterConfFileFilter
  implements FileFilter
  {
    public boolean accept(File pathname)
    {
      try {
        if ((pathname.isDirectory()) && (pathname.getCanonicalPath().endsWith("HMaster")))
        {
          return true;
        }
        return false;
      } catch (IOException e) {
        // An I/O error makes the directory count as no match.
        DiskSpaceCollector.LOG.error("IO error obtaining HMaster conf dir in FM.", e);
      }return false;
    }
  }
}
