package com.huawei.hadoop.om.common.conf;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.Writable;

/**
 * Interface to create or update a config file.
 */
public interface Configurer {
  /**
   * Updates a configuration file.
   *
   * @param config
   * @throws IOException
   */
  void update(ConfigGroup config) throws IOException;

  /**
   * Creates a configuration file.
   *
   * @param config config group to write
   * @param confDir directory the file is created in
   * @throws IOException
   */
  void create(ConfigGroup config, File confDir) throws IOException;

  /**
   * Sets extra arguments for the configurer.
   *
   * @param args
   */
  void setArgs(Map<String, Writable> args);
}
