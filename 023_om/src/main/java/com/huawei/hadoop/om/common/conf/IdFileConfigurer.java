/*
 * Writes the group's myid value, trimmed and UTF-8 encoded, into a file named "myid" inside the
 * directory given by myid.location, creating that directory first. update throws
 * UnsupportedOperationException and setArgs has an empty body.
 */
package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.utils.SyncIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdFileConfigurer implements Configurer {

  private static final String FIELD_VALUE = "value";

  private static final Logger LOG =
      LoggerFactory.getLogger(IdFileConfigurer.class);


  public static final String MYID_LOCATION = "myid.location";
  public static final String MYID = "myid";

  @Override
  public void update(ConfigGroup config) throws IOException {
    throw new UnsupportedOperationException("Update operation not suppoerted yet.");
  }

  @Override
  public void create(ConfigGroup config, File confDir) throws IOException {
    Map<String, Map<String, String>> configMap = config.getConfig();
    Preconditions.checkArgument(null != configMap, "ConfigGroup is null");

    // get myid
    String myId = configMap.get(MYID).get(FIELD_VALUE);
    String myIdLocation = configMap.get(MYID_LOCATION).get(FIELD_VALUE);
    Preconditions.checkArgument(null != myId,
        "myId in ConfigGroup is null");

    // if dir not exist,create it
    boolean isCreateSuccess = new File(myIdLocation.trim()).mkdirs();
    if (!isCreateSuccess) {
      LOG.error("Create file failed:" + myIdLocation.trim());
    }
    createFile(myIdLocation.trim() + File.separator + MYID, myId);
  }

  private void createFile(String fileName, String value) throws IOException{
    FileOutputStream fos = null;
    try {
      // An existing file is overwritten, and sync and close run even when opening or writing
      // fails.
      fos = new FileOutputStream(fileName);
      fos.write(value.trim().getBytes("UTF-8"));
    } finally {
      SyncIOUtil.sync(fos);
      IOUtils.closeStream(fos);
    }
  }

  @Override
  public void setArgs(Map<String, Writable> args) {

  }
}
