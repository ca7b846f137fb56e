/*
 * Groups the resource-set permissions that one component depends on under that component's name.
 * It carries no XML annotations itself and is held as list entries inside
 * DependPermissionQueryResponse.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import java.util.List;

/**
 * resource depend permission
 * 
 */

public class ResourceDependPermission
{
    // component name
    private String componentName = "";
    
    // permission list
    private List<ResourceSetPermission> permissions = null;

    /**
     * Leaves permissions null, so callers must tell a missing list apart from an empty one. The
     * component name starts empty.
     */
    public ResourceDependPermission()
    {
        this.componentName = "";
        this.permissions = null;
    }

    public ResourceDependPermission(String componentName,
        List<ResourceSetPermission> permissions)
    {
        this.componentName = componentName;
        this.permissions = permissions;
    }

    public String getComponentName()
    {
        return componentName;
    }

    public void setComponentName(String componentName)
    {
        this.componentName = componentName;
    }   
   

    public List<ResourceSetPermission> getPermissions()
    {
        return permissions;
    }

    public void setPermissions(List<ResourceSetPermission> permissions)
    {
        this.permissions = permissions;
    }
   
}
