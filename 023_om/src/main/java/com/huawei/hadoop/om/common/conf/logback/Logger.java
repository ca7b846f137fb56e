/*
 * JAXB model of a logback logger element. name and additivity are attributes, and the level
 * element is written before the appender-ref elements. Both children are created lazily by their
 * getters.
 */
package com.huawei.hadoop.om.common.conf.logback;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A logger element: name, additivity, level and appender references.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"level", "appenderRef"})
public class Logger {
    @XmlAttribute
    protected String name;

    // Boxed: a null additivity leaves the attribute out.
    @XmlAttribute
    protected Boolean additivity;

    protected Level level;

    // The references are written one after another as appender-ref elements, with no wrapper.
    @XmlElement(name = "appender-ref")
    protected List<AppenderRef> appenderRef;

    public void setName(String name) {
        this.name = name;
    }

    public void setAdditivity(Boolean additivity) {
        this.additivity = additivity;
    }

    // Calling this getter once is enough to write a level element, even if its value is left null.
    public Level getLevel() {
        if (level == null) {
            level = new Level();
        }
        return level;
    }

    public List<AppenderRef> getAppenderRef() {
        if (appenderRef == null) {
            appenderRef = new ArrayList<AppenderRef>();
        }
        return appenderRef;
    }

    /**
     * The level element of a logger.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Level {
        /**
         * Written as an attribute, e.g. <level value="DEBUG"/>.
         */
        @XmlAttribute
        protected LevelEnum value;

        public void setValue(LevelEnum value) {
            this.value = value;
        }
    }
}
