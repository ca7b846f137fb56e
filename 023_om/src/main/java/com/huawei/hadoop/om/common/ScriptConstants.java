/*
 * Three key names, for a script's standard output, its error output and its exit code.
 */
package com.huawei.hadoop.om.common;

public interface ScriptConstants {
  public static final String SCRIPT_OUTPUT="SCRIPT_OUTPUT";
  public static final String SCRIPT_ERR="SCRIPT_ERR";
  public static final String SCRIPT_EXIT_CODE="SCRIPT_EXIT_CODE";
}
