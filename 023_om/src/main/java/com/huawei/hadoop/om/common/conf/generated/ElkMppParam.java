/*
 * JAXB model of one PARAM element that carries a name and a value.
 */
package com.huawei.hadoop.om.common.conf.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A PARAM element (name, value) of the MPPDB cluster file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ElkMppParam {
    /**
     * Both fields are attributes, so name "a" and value "1" give <PARAM name="a" value="1"/>. A
     * null field is left out.
     */
    @XmlAttribute
    protected String name;

    @XmlAttribute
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
