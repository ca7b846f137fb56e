package com.huawei.hadoop.om.common.data.logcollect;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Type and path are written as child elements in that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder =
{ "type", "path" })
@XmlRootElement(name = "property")
public class Property implements Cloneable {
    // Required only in the schema. The setters still accept null.
    @XmlElement(required = true)
    protected String type;

    @XmlElement(required = true)
    protected String path;

    /**
     * Property type
     * 
     * @return
     *         possible object is
     *         {@link String }
     * 
     */
    public String getType() {
        return type;
    }

    /**
     * Property type
     * 
     * @param value
     *            allowed object is
     *            {@link String }
     * 
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Path of property
     * 
     * @return
     *         possible object is
     *         {@link String }
     * 
     */
    public String getPath() {
        return path;
    }

    /**
     * Path of property
     * 
     * @param value
     *            allowed object is
     *            {@link String }
     * 
     */
    public void setPath(String value) {
        this.path = value;
    }

    /**
     * Create copy of this property
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Property clone() throws CloneNotSupportedException {
        // A shallow copy is enough here because both fields are immutable strings.
        return (Property) super.clone();
    }
}
