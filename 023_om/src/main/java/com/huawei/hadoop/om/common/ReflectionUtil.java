/*
 * Builds a Writable from a class name through Hadoop's ReflectionUtils with no Configuration. An
 * unknown class name becomes a RuntimeException.
 */
package com.huawei.hadoop.om.common;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

public class ReflectionUtil {
  public static Writable getObject(String className) {
    try {
      return (Writable) ReflectionUtils.newInstance(Class.forName(className),
          null);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
}
