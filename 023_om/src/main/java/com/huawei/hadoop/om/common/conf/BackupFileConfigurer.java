/*
 * Writes a ConfigGroup to a text file named after the group, one line per config entry holding the
 * key and its "value" field; update always throws and setArgs ignores its arguments.
 */
package com.huawei.hadoop.om.common.conf;

import com.huawei.hadoop.om.common.utils.SyncIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupFileConfigurer implements Configurer {
  private static final Logger LOG = LoggerFactory.getLogger(BackupFileConfigurer.class);
  private static final String FIELD_VALUE = "value";
  protected String fileExtension = ".conf";

  public BackupFileConfigurer() {

  }

  @Override
  public void update(com.huawei.hadoop.om.common.conf.ConfigGroup config) throws IOException {
    throw new UnsupportedOperationException("Update operation not suppoerted yet.");
  }

  @Override public void setArgs(Map<String, Writable> args) {

  }

  @Override
  public void create(com.huawei.hadoop.om.common.conf.ConfigGroup config, File confDir) throws IOException {
    if (null == config) {
      LOG.error("config is null.");
      return;
    }

    FileOutputStream fos = null;
    try {
      String fileName = config.getName();
      // Trimming first, then keeping only the last path component, turns a name like "
      // ../etc/a.conf " into a.conf inside confDir.
      fileName = fileName.trim();
      fileName = new File(fileName).getName(); // this prevents ../
      fos = new FileOutputStream(confDir + File.separator + fileName);

      Map<String, Map<String, String>> configMap = config.getConfig();
      String fileContent = constructFileContent(configMap);

      fos.write(fileContent.getBytes("UTF-8"));

    } finally {
      // Flushes to disk through SyncIOUtil before closing; it sits in the finally block, so it
      // also runs when writing throws.
      SyncIOUtil.sync(fos);
      IOUtils.closeStream(fos);
    }
  }

  private String constructFileContent(Map<String, Map<String, String>> configMap) {
    String fileContent = "";
    if (null == configMap) {
      return fileContent;
    }

    StringBuffer sb = new StringBuffer();

    for (Map.Entry<String, Map<String, String>> item : configMap.entrySet()) {
      if (item == null) {
        continue;
      }
      // Each line is key, space, hash, value, CRLF, and a null key becomes empty text; for key "
      // port " with value " 80 " the line is "port #80\r\n".
      String key = item.getKey() != null ? item.getKey().trim() : "";
      String value =
          (item.getValue().get(FIELD_VALUE) != null) ? item.getValue().get(FIELD_VALUE).trim() : "";
      sb.append(key).append(" #").append(value).append("\r\n");
    }
    fileContent = sb.toString();

    return fileContent;
  }
}
