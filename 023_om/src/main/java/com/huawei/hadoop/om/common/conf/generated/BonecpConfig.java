/*
 * JAXB model of a BoneCP file: a bonecp-config root holding one default-config element with a list
 * of property elements.
 */
package com.huawei.hadoop.om.common.conf.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A BoneCP configuration file: bonecp-config with its default-config properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "bonecp-config")
public class BonecpConfig {
    /**
     * Created together with the object, so callers can add entries through
     * getDefaultConfig().getProperty() without a null check.
     */
    @XmlElement(name = "default-config")
    protected DefaultConfig defaultConfig = new DefaultConfig();

    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    /**
     * The default-config element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DefaultConfig {
        /**
         * Each entry is written as a property element named after this field.
         */
        protected List<Property> property = new ArrayList<Property>();

        public List<Property> getProperty() {
            return property;
        }
    }
}
