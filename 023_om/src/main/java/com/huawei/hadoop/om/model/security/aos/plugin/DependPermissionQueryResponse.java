/*
 * Wraps the list of per-component dependent permissions that a dependent-permission query returns,
 * bound to the XML element depend_permission_query_response.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "depend_permission_query_response")
@XmlAccessorType(XmlAccessType.FIELD)
public class DependPermissionQueryResponse
{
    // resource depend permission list
    private List<ResourceDependPermission> dependPermission = new ArrayList<ResourceDependPermission>();

    public DependPermissionQueryResponse()
    {
    }

    /**
     * A null result is ignored, so the list stays the empty ArrayList from the field initializer.
     * Any other list is kept by reference, so later changes to it show through here.
     */
    public DependPermissionQueryResponse(List<ResourceDependPermission> result)
    {
        if (null == result)
        {
            return;
        }

        this.dependPermission = result;
    }
      
    public List<ResourceDependPermission> getDependPermission()
    {
        return dependPermission;
    }

    /**
     * Unlike the constructor, this accepts null and stores it as is.
     */
    public void setDependPermission(
        List<ResourceDependPermission> dependPermission)
    {
        this.dependPermission = dependPermission;
    }
}
