/*
 * Describes one resource by display name, key (resourceFullName) and type, all plain strings,
 * bound by JAXB field access to the XML element resource.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * resource
 * 
 */
@XmlRootElement(name = "resource")
@XmlAccessorType(XmlAccessType.FIELD)
public class Resource
{
    // resourceName show a display name of a resource.
    private String resourceName = "";

    // resourceFullName is resource key.
    private String resourceFullName = "";

    // resource type
    private String resourceType = "";

    /**
     * Resets all three strings to empty, which matches the field initializers, so an instance that
     * JAXB creates before reading the XML starts with empty fields rather than null ones.
     */
    public Resource()
    {
        this.resourceName = "";
        this.resourceFullName = "";
        this.resourceType = "";
    }

    /**
     * Stores the arguments as given, null included, and does not check that the key is non-empty.
     */
    public Resource(String resourceName, String resourceFullName,
        String resourceType)
    {
        this.resourceName = resourceName;
        this.resourceFullName = resourceFullName;
        this.resourceType = resourceType;
    }

    // resource name
    public String getResourceName()
    {
        return resourceName;
    }

    public void setResourceName(String resourceName)
    {
        this.resourceName = resourceName;
    }

    // resourceFullName is resource key.
    public String getResourceFullName()
    {
        return resourceFullName;
    }

    public void setResourceFullName(String resourceFullName)
    {
        this.resourceFullName = resourceFullName;
    }

    // resource type
    public String getResourceType()
    {
        return resourceType;
    }

    public void setResourceType(String resourceType)
    {
        this.resourceType = resourceType;
    }

}
