/*
 * JAXB model of an appender reference; its element name comes from the field that holds it.
 */
package com.huawei.hadoop.om.common.conf.logback;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * An appender-ref element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AppenderRef {
    /**
     * A single ref attribute that names the appender to use.
     */
    @XmlAttribute
    protected String ref;

    public void setRef(String ref) {
        this.ref = ref;
    }
}
