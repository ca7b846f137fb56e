package com.huawei.hadoop.om.model.security.aos.plugin;

/**
 * Tells whether an identity names a single user or a group.
 */
public enum IdentityType
{
    USER,    // identity is user
    GROUP,   // identity is group
}
