/*
 * Pairs one resource with how far its permission reaches down the resource tree, bound by JAXB
 * field access to the XML element view_resource.
 */
package com.huawei.hadoop.om.model.security.aos.permission.view;

import com.huawei.hadoop.om.model.security.aos.plugin.RecursiveType;
import com.huawei.hadoop.om.model.security.aos.plugin.Resource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "view_resource")
@XmlAccessorType(XmlAccessType.FIELD)
public class ViewResource
{
    // resource
    private Resource resource = null;

    // recursive
    private RecursiveType recursive = RecursiveType.ONLY_TOP_RESOURCE;

    public Resource getResource()
    {
        return resource;
    }

    public void setResource(Resource resource)
    {
        this.resource = resource;
    }

    /**
     * Defaults to ONLY_TOP_RESOURCE, so only the top resource is covered unless a recursive type
     * is set or read from XML. getResource stays null until a resource is set.
     */
    public RecursiveType getRecursive()
    {
        return recursive;
    }

    public void setRecursive(RecursiveType recursive)
    {
        this.recursive = recursive;
    }

}
