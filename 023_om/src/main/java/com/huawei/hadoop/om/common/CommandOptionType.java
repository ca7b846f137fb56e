/*
 * Enumerates the command kinds: five operations plus UNKNOWN.
 */
package com.huawei.hadoop.om.common;

public enum CommandOptionType {INSTALL, UNINSTALL, EXTENSION, UPGRADE, REPAIR, UNKNOWN};
