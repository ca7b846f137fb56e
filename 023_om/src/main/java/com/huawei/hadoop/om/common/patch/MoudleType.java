/*
 * Maps the fixed child directory names of a patch to module types.
 */
package com.huawei.hadoop.om.common.patch;

import org.apache.commons.lang.StringUtils;

public enum MoudleType {
  MOUDLE_OMS("oms"), MOUDLE_AGENT("agent"), MOUDLE_CLUSTER("components"), MOUDLE_CLIENT("clients");

  private String fileName;

  private MoudleType(String fileName) {
    this.fileName = fileName;
  }

  private String getFileName() {
    return this.fileName;
  }

  /**
   * Exact, case-sensitive lookup: "agent" gives MOUDLE_AGENT, while "Agent", an unknown name, null
   * or an empty string give null.
   */
  public static MoudleType valueOfFileName(String fileName) {
    if (StringUtils.isEmpty(fileName)) {
      return null;
    }
    for (MoudleType mt : MoudleType.values()) {
      if (mt.getFileName().equals(fileName)) {
        return mt;
      }
    }
    return null;
  }
}
