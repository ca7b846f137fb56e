/*
 * Has the same shape as ResourceList but holds ResourcePermission entries: a list plus a stored
 * sub-resource total that the class never computes from the list.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import java.util.List;

public class ResourcePermissionList
{
    // resource list
    private List<ResourcePermission> resourceList = null;

    // total sub resourceNumber
    private long totalSubResourceNumber = 0;

    public ResourcePermissionList()
    {
        this.resourceList = null;
        this.totalSubResourceNumber = 0;
    }

    /**
     * Both values are stored as given, and a null list with a nonzero total is accepted, so
     * readers should check the list for null first.
     */
    public ResourcePermissionList(List<ResourcePermission> resourceList,
        long totalSubResourceNumber)
    {
        this.resourceList = resourceList;
        this.totalSubResourceNumber = totalSubResourceNumber;
    }

    public long getTotalSubResourceNumber()
    {
        return totalSubResourceNumber;
    }

    public void setTotalSubResourceNumber(long totalSubResourceNumber)
    {
        this.totalSubResourceNumber = totalSubResourceNumber;
    }

    public List<ResourcePermission> getResourceList()
    {
        return resourceList;
    }

    public void setResourceList(List<ResourcePermission> resourceList)
    {
        this.resourceList = resourceList;
    }
}
