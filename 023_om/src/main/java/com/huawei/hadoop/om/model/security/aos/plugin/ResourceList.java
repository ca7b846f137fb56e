/*
 * Carries a list of resources together with a separately stored count of sub-resources. The count
 * is not derived from the list's size and may differ from it.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import java.util.List;

public class ResourceList
{
    // resource list
    private List<Resource> resourceList = null;

    // total sub resourceNumber
    private long totalSubResourceNumber = 0;

    /**
     * Starts with a null list and a zero count. Nothing keeps the count equal to the list size, so
     * both values must be set together.
     */
    public ResourceList()
    {
        this.resourceList = null;
        this.totalSubResourceNumber = 0;
    }

    public ResourceList(List<Resource> resourceList, long totalSubResourceNumber)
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

    public List<Resource> getResourceList()
    {
        return resourceList;
    }

    public void setResourceList(List<Resource> resourceList)
    {
        this.resourceList = resourceList;
    }
}
