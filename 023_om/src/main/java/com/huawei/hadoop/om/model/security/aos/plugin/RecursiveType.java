package com.huawei.hadoop.om.model.security.aos.plugin;

/**
 * Which part of a resource tree a setting covers: the top, its children, or both.
 */
public enum RecursiveType
{
    ONLY_TOP_RESOURCE,      // only top resource
    ONLY_SUB_RECURSIVE,     // only sub recursive
    TOP_AND_SUB_RECURSIVE   // top and sub recursive
}
