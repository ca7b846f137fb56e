/*
 * Reuses the property-file writer with the extension ".cfg"; create adds nothing and passes both
 * arguments to the superclass.
 */
package com.huawei.hadoop.om.common.conf;

import java.io.File;
import java.io.IOException;

public class CfgFileConfigurer extends PropertyFileConfigurer {
  public CfgFileConfigurer() {
    super(".cfg");
  }

  @Override
  public void create(com.huawei.hadoop.om.common.conf.ConfigGroup newConfig, File confDir) throws IOException {
    super.create(newConfig, confDir);
  }
}
