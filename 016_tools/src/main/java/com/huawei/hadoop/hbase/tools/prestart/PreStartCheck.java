/*
 * Before start-up, this Hadoop Tool gives the HBase root directory, and any configured external
 * data directory, owner "hbase", the configured group, and mode 1770 (rwx for owner and group,
 * nothing for others, sticky bit set). run handles the root directory first, then hands the
 * external directory to setExtDataDir and passes any nonzero code it returns to System.exit. Most
 * outcomes end the JVM through System.exit with a code rather than by returning, so callers see
 * the exit status and not the return value.
 */
package com.huawei.hadoop.hbase.tools.prestart;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Tool;

public class PreStartCheck extends Configured implements Tool
{
  private static final Log LOG = LogFactory.getLog(PreStartCheck.class);



  
  
  
  
  
  @Override
  public int run(String[] args) throws Exception
  {
    LOG.info("Starting prestart...");
    Configuration conf = getConf();
    String groupName = conf.get("hadoop.groupname");
    if (StringUtils.isEmpty(groupName)) {
      // An unset or empty hadoop.groupname falls back to the group "hadoop".
      groupName = "hadoop"; 
    }
    // Without hbase.rootdir there is no directory to work on, so the process exits with code 4.
    if ((conf == null) || (conf.get("hbase.rootdir") == null)) {
      LOG.error("Can not get the configuration");
      System.exit(4);
    }
    FileSystem fs = FileSystem.get(conf);
    Path path = new Path(conf.get("hbase.rootdir"));
    // A missing root directory is not treated as a failure: the process exits 0 and the external
    // data directory is also skipped.
    if (!fs.exists(path)) {
      LOG.warn(path + "is not existed, there is no need to update group and permission.");

      System.exit(0);
    }
    try {
      fs.setOwner(path, "hbase", groupName);
    }
    catch (IOException e) {
      LOG.error("Failed to update the group of hbase dir.");
      System.exit(2);
    }
    try {
      // The fourth argument sets the sticky bit, giving mode 1770.
      fs.setPermission(path, new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.NONE, 
        true));
    }
    catch (IOException e)
    {
      LOG.error("Failed to update the permission of hbase dir.");
      System.exit(3);
    }
    
    // A code of 0 falls through to return 0; 2, 3 or 4 becomes the process exit status.
    int resultCode = setExtDataDir(conf, fs, groupName);
    if (resultCode != 0) {
      System.exit(resultCode);
    }
    LOG.info("Prestart finished.");
    return 0;
  }

  
  
  
  
  
  
  
  
  
  
  
  
  
  // Creates the external data dir if needed and sets its owner and permission.
  // Returns 0 on success, 4 if the dir check fails, 2 or 3 if owner or permission update fails.
  private int setExtDataDir(Configuration conf, FileSystem fs, String groupName) {
    int resultCode = 0;
    String extDataDir = conf.get("hbase.external.data.rootdir");
    if (StringUtils.isEmpty(extDataDir)) {
      LOG.info("No external data dir is configured, there is no need to update it.");
      return resultCode;
    }
    Path path = new Path(extDataDir);
    try
    {
      if (!fs.exists(path)) {
        LOG.info(path + " is not existed and try to create it.");
        fs.mkdirs(path);
      }
    }
    catch (IOException e) {
      LOG.error("Failed to check the dir: " + path);
      return 4;
    }
    try {
      fs.setOwner(path, "hbase", groupName);
    }
    catch (IOException e) {
      LOG.error("Failed to update the group of dir: " + path);
      resultCode = 2;
    }
    // This step runs even when setOwner failed, so if both calls fail the result is 3, not 2.
    try
    {
      fs.setPermission(path, new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.NONE, 
        true));
    }
    catch (IOException e)
    {
      LOG.error("Failed to update the permission of dir: " + path);
      resultCode = 3;
    }
    return resultCode;
  }
}
