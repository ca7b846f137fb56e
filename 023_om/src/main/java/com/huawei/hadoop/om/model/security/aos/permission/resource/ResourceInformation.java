/*
 * JAXB bean describing one resource: its permission entry, written as resource_permission, and a
 * flag saying whether it has child resources. Because access is by field, the flag is written as
 * hasSubResource.
 */
package com.huawei.hadoop.om.model.security.aos.permission.resource;

import com.huawei.hadoop.om.model.security.aos.plugin.ResourcePermission;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "resource_information")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceInformation
{
    @XmlElement(name = "resource_permission")
    private ResourcePermission resPerm = null;
    
    /**
     * Defaults to false, so a resource reads as having no children unless a caller sets the flag.
     */
    private boolean hasSubResource = false;
    
    public ResourcePermission getResPerm()
    {
        return resPerm;
    }
    
    public void setResPerm(ResourcePermission resPerm)
    {
        this.resPerm = resPerm;
    }
    
    public boolean isHasSubResource()
    {
        return hasSubResource;
    }
    
    public void setHasSubResource(boolean hasSubResource)
    {
        this.hasSubResource = hasSubResource;
    }
    
}
