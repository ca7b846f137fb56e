/*
 * JAXB model of a logback property element with name and value attributes.
 */
package com.huawei.hadoop.om.common.conf.logback;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A logback property (name, value).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Property {
    /**
     * Both fields are attributes, and a null one is left out of the output.
     */
    @XmlAttribute
    protected String name;

    @XmlAttribute
    protected String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
