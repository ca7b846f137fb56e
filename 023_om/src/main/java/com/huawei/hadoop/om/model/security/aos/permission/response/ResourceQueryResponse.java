/*
 * JAXB bean returned for a resource query. It holds a status code, two counts, the resources
 * found, and the operation and type lists used for display. CommonResponse can carry it as
 * resource_query_response. Access is by field and no element names are given, so every field is
 * written under its Java name, and a list left null produces no elements.
 */
package com.huawei.hadoop.om.model.security.aos.permission.response;

import com.huawei.hadoop.om.model.security.aos.permission.resource.ResourceInformation;
import com.huawei.hadoop.om.model.security.aos.permission.view.ViewResourceOperation;
import com.huawei.hadoop.om.model.security.aos.permission.view.ViewResourceType;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "resource_query_response")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceQueryResponse
{
    /**
     * Starts at 0, the same as ReturnCode.OPERATION_SUCCESS. It is kept apart from the code in any
     * enclosing CommonResponse.
     */
    private int returnCode = 0;
    
    /**
     * queryCount and totalCount are plain values that callers set; nothing here ties either of
     * them to the size of resources.
     */
    private int queryCount = 0;
    
    private int totalCount = 0;
    
    /**
     * Each entry is written as its own resources element wrapping one ResourceInformation; the
     * setter stores the list passed in.
     */
    private List<ResourceInformation> resources = null;
    
    private List<ViewResourceOperation> dispOperations = null;
    
    private List<ViewResourceType> dispTypes = null;
    
    public int getReturnCode()
    {
        return returnCode;
    }
    
    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }
    
    public int getQueryCount()
    {
        return queryCount;
    }
    
    public void setQueryCount(int queryCount)
    {
        this.queryCount = queryCount;
    }
    
    public int getTotalCount()
    {
        return totalCount;
    }
    
    public void setTotalCount(int totalCount)
    {
        this.totalCount = totalCount;
    }
    
    public List<ResourceInformation> getResources()
    {
        return resources;
    }
    
    public void setResources(List<ResourceInformation> resources)
    {
        this.resources = resources;
    }
    
    public List<ViewResourceOperation> getDispOperations()
    {
        return dispOperations;
    }
    
    public void setDispOperations(List<ViewResourceOperation> dispOperations)
    {
        this.dispOperations = dispOperations;
    }
    
    public List<ViewResourceType> getDispTypes()
    {
        return dispTypes;
    }
    
    public void setDispTypes(List<ViewResourceType> dispTypes)
    {
        this.dispTypes = dispTypes;
    }
    
}
