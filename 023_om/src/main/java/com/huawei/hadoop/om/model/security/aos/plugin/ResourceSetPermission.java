/*
 * Combines one resource permission with the recursion scope it applies to, bound to the XML
 * element resource_set_permission. The permission is written under the element name
 * resource_permission, not under the field name resPerm.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * resource_set_permission
 * 
 */

@XmlRootElement(name = "resource_set_permission")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceSetPermission
{
    // resource permission
    @XmlElement(name = "resource_permission")
    private ResourcePermission resPerm = null;

    // Recursive type
    private RecursiveType recursiveType = RecursiveType.ONLY_TOP_RESOURCE;

    /**
     * Matches the field initializers: no permission and ONLY_TOP_RESOURCE scope, the same default
     * that ViewResource uses.
     */
    public ResourceSetPermission()
    {
        this.resPerm = null;
        this.recursiveType = RecursiveType.ONLY_TOP_RESOURCE;
    }

    /**
     * A null recursiveType is stored as given and replaces the ONLY_TOP_RESOURCE default.
     */
    public ResourceSetPermission(ResourcePermission resPerm,
        RecursiveType recursiveType)
    {
        this.resPerm = resPerm;
        this.recursiveType = recursiveType;
    }

    public RecursiveType getRecursiveType()
    {
        return recursiveType;
    }

    public ResourcePermission getResPerm()
    {
        return resPerm;
    }

    public void setResPerm(ResourcePermission resPerm)
    {
        this.resPerm = resPerm;
    }

    public void setRecursiveType(RecursiveType recursiveType)
    {
        this.recursiveType = recursiveType;
    }
}
