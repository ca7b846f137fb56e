/*
 * JAXB model of the configuration root of a logback.xml file. The child elements are written in
 * propOrder order. scan, scanPeriod and debug are attributes of the root. Each list or child
 * object is built by its getter on first call, and a field left null is not written. Reading a
 * child through its getter therefore also makes it part of the output.
 */
package com.huawei.hadoop.om.common.conf.logback;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a logback.xml file. Child elements are created on first access, so elements never
 * touched are not written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"contextName", "property", "timestamp", "appender", "logger", "root"})
@XmlRootElement(name = "configuration")
public class Configuration {
    protected String contextName;

    // Refers to the logback Property class of this package, which has attributes only; it is
    // written as repeated property elements.
    protected List<Property> property;

    protected Timestamp timestamp;

    protected List<Appender> appender;

    protected List<Logger> logger;

    protected Root root;

    // Boxed, so that until its setter is called the attribute stays null and is left out.
    @XmlAttribute
    protected Boolean scan;

    @XmlAttribute
    protected String scanPeriod;

    @XmlAttribute
    protected Boolean debug;

    // Unlike the other getters, this one creates nothing and returns null until a context name is
    // set.
    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    // Lazily created, as the other child getters are: calling getRoot() once on a fresh
    // Configuration and then writing it gives an empty root element.
    public List<Property> getProperty() {
        if (property == null) {
            property = new ArrayList<Property>();
        }
        return property;
    }

    public Timestamp getTimestamp() {
        if (timestamp == null) {
            timestamp = new Timestamp();
        }
        return timestamp;
    }

    public List<Appender> getAppender() {
        if (appender == null) {
            appender = new ArrayList<Appender>();
        }
        return appender;
    }

    public List<Logger> getLogger() {
        if (logger == null) {
            logger = new ArrayList<Logger>();
        }
        return logger;
    }

    public Root getRoot() {
        if (root == null) {
            root = new Root();
        }
        return root;
    }

    // The setter takes a primitive, so after any call the value is boxed and the attribute is
    // always written, even when false.
    public void setScan(boolean scan) {
        this.scan = scan;
    }

    public void setScanPeriod(String scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    // Same as setScan: after this call the debug attribute is always present.
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * The timestamp element (key, datePattern).
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Timestamp {
        @XmlAttribute
        protected String key;

        @XmlAttribute
        protected String datePattern;

        public void setKey(String key) {
            this.key = key;
        }

        public void setDatePattern(String datePattern) {
            this.datePattern = datePattern;
        }
    }

    /**
     * The root logger: its level and one appender reference.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Root {
        /**
         * The attribute holds the enum constant name, such as level="INFO".
         */
        @XmlAttribute
        protected LevelEnum level;

        /**
         * Holds one appender-ref only. Logger, by contrast, keeps a list of them.
         */
        @XmlElement(name = "appender-ref")
        protected AppenderRef appenderRef;

        public void setLevel(LevelEnum level) {
            this.level = level;
        }

        public AppenderRef getAppenderRef() {
            if (appenderRef == null) {
                appenderRef = new AppenderRef();
            }
            return appenderRef;
        }
    }
}
