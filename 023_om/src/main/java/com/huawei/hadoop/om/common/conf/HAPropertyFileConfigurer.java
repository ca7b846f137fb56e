/*
 * Writes a config group as a Java properties file in confDir, named after the group's base name.
 * create copies each entry's "value" field under its trimmed key. It also adds local_server_name,
 * derived from local_server_ip. dbserver_ip_list is not copied; it is turned into
 * remote_server_name and remote_server_ip instead. update and setArgs have empty bodies, so create
 * is the only call that changes anything.
 */
package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.utils.SyncIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HAPropertyFileConfigurer implements Configurer {

  private static final String FIELD_VALUE = "value";

  private static final Logger LOG =
      LoggerFactory.getLogger(HAPropertyFileConfigurer.class);

  private static final String LOCAL_SERVER_NAME = "local_server_name";
  private static final String LOCAL_SERVER_IP = "local_server_ip";
  private static final String REMOTE_SERVER_NAME = "remote_server_name";
  private static final String REMOTE_SERVER_IP = "remote_server_ip";
  private static final String DBSERVER_IP_LIST = "dbserver_ip_list";
  private static final String POINT_SLICER = ".";
  private static final String LINE_SLICER = "-";
  private static final String COMMA_SLICER = ",";

  protected String fileExtension;

  public HAPropertyFileConfigurer() {
    fileExtension = ".properties";
  }

  public HAPropertyFileConfigurer(String extension) {
    fileExtension = extension;
  }

  @Override
  public void update(ConfigGroup config) throws IOException {

  }

  @Override
  public void create(ConfigGroup config, File confDir) throws IOException {
    // A null group is logged and no file is written.
    if (null == config) {
      LOG.error("config is null.");
      return;
    }
    FileOutputStream fos = null;
    try {
      //Trim name to avoid exploit
      String fileName = config.getName();
      fileName = fileName.trim();
      // Keeping only the last path component stops a name such as "../x" from placing the file
      // outside confDir.
      fileName = new File(fileName).getName();

      PropertiesConfiguration props = new PropertiesConfiguration();
      // With delimiter parsing off, a comma-separated value such as the ip list is stored as one
      // string rather than split into several values.
      props.setDelimiterParsingDisabled(true);
      Map<String, Map<String, String>> configMap = config.getConfig();
      String remoteServerIp = "";
      String remoteServerName = "";

      // there should be not null
      String localServerIp = configMap.get(LOCAL_SERVER_IP).get(FIELD_VALUE);
      // Server names are the ip with every dot turned into a dash, e.g. "a.b.c.d" becomes
      // "a-b-c-d".
      String localServerName = localServerIp.replace(POINT_SLICER, LINE_SLICER);

      props.addProperty(LOCAL_SERVER_NAME, localServerName.trim());

      Set<Map.Entry<String, Map<String, String>>> entrySet =
          configMap.entrySet();
      for (Map.Entry<String, Map<String, String>> property : entrySet) {
        String key = property.getKey();
        String value = property.getValue().get(FIELD_VALUE);
        Preconditions.checkArgument(key != null,
            "Key is null for the config group " + config.getName());

        // The ip list itself is not written; only the remote name and ip derived from it are.
        if (StringUtils.equals(key, DBSERVER_IP_LIST)) {
          // derive the remote server's name and ip from the first non-local ip
          String[] listIp = StringUtils.split(value, COMMA_SLICER);
          LOG.info("listip is:{}", listIp);
          // Two ips are expected, one local and one remote; any other count is logged and no
          // remote properties are added.
          if (listIp.length != 2) {
            LOG.warn("DBService roleinstance number is not two");
          } else {
            for (String ip : listIp) {
              // The first entry that differs from the local ip becomes the remote one, e.g. list
              // "x,y" with local "x" gives remote "y". If both entries equal the local ip, nothing
              // is added.
              if (!StringUtils.equals(ip, localServerIp)) {
                remoteServerIp = ip;
                remoteServerName = remoteServerIp.replace(POINT_SLICER,
                    LINE_SLICER);
                props.addProperty(REMOTE_SERVER_NAME, remoteServerName.trim());
                props.addProperty(REMOTE_SERVER_IP, remoteServerIp.trim());
                break;
              }
            }
          }
        } else {
          // copy every other property as-is
          props.addProperty(key.trim(), value.trim());
        }
      }
      // The target is confDir joined with the sanitized name, and an existing file there is
      // overwritten.
      fos = new FileOutputStream(confDir + File.separator + fileName);
      props.save(fos);
    } catch (ConfigurationException e) {
      LOG.error("HAPropertyFileConfigurer error.", e);
      // A failed save reaches the caller as an IOException wrapping the ConfigurationException.
      throw new IOException(e);
    } finally {
      // The sync and close calls run on every path, including after a ConfigurationException.
      SyncIOUtil.sync(fos);
      IOUtils.closeStream(fos);
    }
  }

  @Override
  public void setArgs(Map<String, Writable> args) {

  }
}
