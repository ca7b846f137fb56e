/*
 * Holds one permission item as it is shown in a permission view, and JAXB binds it to and from the
 * XML element view_item. With field access, JAXB maps every field under its own name, so the
 * multi-select flag is written as supportMultiple even though its accessors are named
 * isMultipleChoose and setMultipleChoose. When an element is absent, the field default applies:
 * name and description are empty, multi-select and default resource are on, list display, manual
 * configuration and permission are off, and there is no default resource list.
 */
package com.huawei.hadoop.om.model.security.aos.permission.view;

import com.huawei.hadoop.om.model.security.aos.plugin.ResourceSetPermission;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "view_item")
@XmlAccessorType(XmlAccessType.FIELD)
public class ViewItem
{
    // permission item name
    private String name = "";

    // permission item description
    private String description = "";

    // item whether can be multi-selected
    private boolean supportMultiple = true;

    // whether use default resource
    private boolean useDefaultResource = true;

    // default resource
    private List<ResourceSetPermission> defaultResource = null;

    // whether support list display
    private boolean supportList = false;

    // whether support manual configure
    private boolean supportManual = false;

    // whether has permission
    private boolean hasPerm = false;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Reads the supportMultiple field, so the accessor name differs from both the field name and
     * the XML element name.
     */
    public boolean isMultipleChoose()
    {
        return supportMultiple;
    }

    public void setMultipleChoose(boolean supportMultiple)
    {
        this.supportMultiple = supportMultiple;
    }

    public boolean isUseDefaultResource()
    {
        return useDefaultResource;
    }

    public void setUseDefaultResource(boolean useDefaultResource)
    {
        this.useDefaultResource = useDefaultResource;
    }

    /**
     * Returns null until setDefaultResource is called or the XML supplies the element, so callers
     * must check for null before iterating. JAXB also writes no element while the list is null.
     */
    public List<ResourceSetPermission> getDefaultResource()
    {
        return defaultResource;
    }

    public void setDefaultResource(List<ResourceSetPermission> defaultResource)
    {
        this.defaultResource = defaultResource;
    }

    public boolean isSupportList()
    {
        return supportList;
    }

    public void setSupportList(boolean supportList)
    {
        this.supportList = supportList;
    }

    public boolean isSupportManual()
    {
        return supportManual;
    }

    public void setSupportManual(boolean supportManual)
    {
        this.supportManual = supportManual;
    }

    public boolean isHasPerm()
    {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm)
    {
        this.hasPerm = hasPerm;
    }
}
