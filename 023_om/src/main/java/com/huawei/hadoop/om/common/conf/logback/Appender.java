/*
 * JAXB model of a logback appender element. Its name and class are attributes, and the other
 * fields are child elements written in propOrder order. The nested policy and encoder objects are
 * created by their getters on first access.
 */
package com.huawei.hadoop.om.common.conf.logback;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An appender element. Policies and the encoder are created on first access.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"file", "target", "append", "prudent", "rollingPolicy", "triggeringPolicy",
    "encoder"})
public class Appender {
    @XmlAttribute
    protected String name;

    // The field is named clazz because class is a Java keyword, and it is written as the class
    // attribute.
    @XmlAttribute(name = "class")
    protected String clazz;

    // Each unset field stays null and is left out of the output. Boolean and Long are boxed for
    // that reason, so null means not set.
    protected String file;

    protected String target;

    protected Boolean append;

    protected Boolean prudent;

    protected RollingPolicy rollingPolicy;

    protected TriggeringPolicy triggeringPolicy;

    protected Encoder encoder;

    public void setName(String name) {
        this.name = name;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setAppend(Boolean append) {
        this.append = append;
    }

    public void setPrudent(Boolean prudent) {
        this.prudent = prudent;
    }

    // A get call alone creates the element, so reading it even once makes an empty rollingPolicy
    // appear in the written file.
    public RollingPolicy getRollingPolicy() {
        if (rollingPolicy == null) {
            rollingPolicy = new RollingPolicy();
        }
        return rollingPolicy;
    }

    // Same lazy creation as the rolling policy: calling this once is enough to write a
    // triggeringPolicy element.
    public TriggeringPolicy getTriggeringPolicy() {
        if (triggeringPolicy == null) {
            triggeringPolicy = new TriggeringPolicy();
        }
        return triggeringPolicy;
    }

    // The encoder is also created on first access and from then on is always written.
    public Encoder getEncoder() {
        if (encoder == null) {
            encoder = new Encoder();
        }
        return encoder;
    }

    /**
     * A rollingPolicy element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"fileNamePattern", "minIndex", "maxIndex", "maxHistory",
        "timeBasedFileNamingAndTriggeringPolicy"})
    public static class RollingPolicy {
        // Written as the class attribute of rollingPolicy; fileNamePattern and the index and
        // history values follow as child elements in propOrder.
        @XmlAttribute(name = "class")
        protected String clazz;

        protected String fileNamePattern;

        protected Long minIndex;

        protected Long maxIndex;

        protected Long maxHistory;

        // A TriggeringPolicy nested inside the rolling policy under its own element name, and
        // created lazily by its getter.
        protected TriggeringPolicy timeBasedFileNamingAndTriggeringPolicy;

        public void setClazz(String clazz) {
            this.clazz = clazz;
        }

        public void setFileNamePattern(String fileNamePattern) {
            this.fileNamePattern = fileNamePattern;
        }

        public void setMinIndex(Long minIndex) {
            this.minIndex = minIndex;
        }

        public void setMaxIndex(Long maxIndex) {
            this.maxIndex = maxIndex;
        }

        public void setMaxHistory(Long maxHistory) {
            this.maxHistory = maxHistory;
        }

        public TriggeringPolicy getTimeBasedFileNamingAndTriggeringPolicy() {
            if (timeBasedFileNamingAndTriggeringPolicy == null) {
                timeBasedFileNamingAndTriggeringPolicy = new TriggeringPolicy();
            }
            return timeBasedFileNamingAndTriggeringPolicy;
        }
    }

    /**
     * A triggering policy (class, maxFileSize).
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TriggeringPolicy {
        /**
         * Shared by the appender-level triggering policy and the nested time-based one, so both
         * have the same class attribute and maxFileSize child.
         */
        @XmlAttribute(name = "class")
        protected String clazz;

        protected String maxFileSize;

        public void setClazz(String clazz) {
            this.clazz = clazz;
        }

        public void setMaxFileSize(String maxFileSize) {
            this.maxFileSize = maxFileSize;
        }
    }

    /**
     * An encoder element with its pattern.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Encoder {
        /**
         * Written as the pattern child of the encoder element.
         */
        protected String pattern;

        public void setPattern(String pattern) {
            this.pattern = pattern;
        }
    }
}
