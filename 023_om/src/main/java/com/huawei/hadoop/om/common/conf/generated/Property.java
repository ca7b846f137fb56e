/*
 * JAXB model of one BoneCP property element: the name is an attribute and the value is the text.
 */
package com.huawei.hadoop.om.common.conf.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * A BoneCP property: &lt;property name="..."&gt;value&lt;/property&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Property {
    @XmlAttribute
    protected String name;

    /**
     * XmlValue writes the value as element text, so name "a" and value "1" give <property
     * name="a">1</property>.
     */
    @XmlValue
    protected String value;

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
