package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.utils.FileUtil;
import com.huawei.hadoop.om.common.utils.SyncIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to be used for creating files related to excluding hosts from hadoop
 * services.
 * Block Separator='\n'.
 */
public class ExcludeHostsConfigurer implements Configurer
{

  /**
   * Each config entry keeps its payload under this field.
   */
  private static final String FIELD_VALUE = "value";
  private final static Logger LOG = LoggerFactory.getLogger(ExcludeHostsConfigurer.class);

  /**
   * Key of the config entry that holds the comma-separated host list.
   */
  private static final Object HOSTS_EXCLUDE_IPs = "hosts.exclude.ips";

  private static final String NEW_LINE = "\n";
  @Override
  public void update(ConfigGroup config) throws IOException {
    throw new UnsupportedOperationException("Update operation not supported yet.");
  }

  /**
   * Write the configuration to file.
   *
   * @param config
   *      Configuration object to be saved onto disk.
   * @param confDir
   *      Directory where the configuration is to be saved.
   * @throws IOException
   */
  @Override
  public void create(ConfigGroup config, File confDir) throws IOException {
    if (null == config) {
      LOG.error("config is null.");
      return;
    }
    FileOutputStream fos = null;
    try {
      String fileName = config.getName();
      fileName = fileName.trim();
      // Only the last path component is kept, so the file is always written directly inside
      // confDir.
      fileName = new File(fileName).getName();

      Map<String, Map<String, String>> configMap = config.getConfig();

      Preconditions.checkArgument(configMap != null,
          "Config Map is null for ConfigGroup" + fileName);

      File file = new File(confDir + File.separator + fileName);
      // False when the file already exists. That case is only logged, and the FileOutputStream
      // below truncates and overwrites it.
      boolean isCreateSuccess = file.createNewFile();
      if (!isCreateSuccess) {
        LOG.error("Create file failed:" + FileUtil.getCanonicalPath(file));
      }
      fos = new FileOutputStream(file);

      String fileContent = prepareFileContent(configMap, confDir);
      fos.write(fileContent.getBytes("UTF-8"));
    } finally {
      // Syncs before closing so the content reaches disk even when writing failed part-way.
      SyncIOUtil.sync(fos);
      IOUtils.closeStream(fos);
    }
  }

  /**
   * Generate the configuration content to be written to file.
   *
   * @param configMap
   *      Collection of hadoop-configprops from the configuration.
   * @return content of the configuration to be written onto disk.
   */
  private String prepareFileContent(Map<String, Map<String, String>> configMap, File confDir) {
    // The hosts.exclude.ips entry must be present; otherwise tmp is null and the next line throws.
    Map<String, String> tmp = configMap.get(HOSTS_EXCLUDE_IPs);

    String excludedIps = tmp.get(FIELD_VALUE);
    StringBuilder builder = new StringBuilder();

    // A missing or empty value produces an empty file.
    if ((null != excludedIps) && (excludedIps.length() > 0)) {
      String[] splits = excludedIps.split(",");
      for (String split : splits) {
        if (split != null) {
          builder.append(split.trim());
          builder.append(NEW_LINE);
        }
      }
    }
    return builder.toString();
  }

  @Override
  public void setArgs(final Map<String, Writable> args)
  {
  }
}
