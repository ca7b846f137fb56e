/*
 * Holds one name/value string pair, bound to the "resourceProperty" element. The plug-in contract
 * receives lists of these, one list per Resource, when creating resources or linking them to a
 * tenant. Both fields start null and are not checked.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A property of a resource to create (name, value).
 */
@XmlRootElement(name = "resourceProperty")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
