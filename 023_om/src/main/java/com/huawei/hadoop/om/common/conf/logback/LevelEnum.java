/*
 * Log level constants written to XML by their names.
 */
package com.huawei.hadoop.om.common.conf.logback;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Logback level names.
 */
@XmlType(name = "levelEnum")
@XmlEnum
public enum LevelEnum {
    TRACE, DEBUG, INFO, WARN, ERROR, ALL, OFF;

    /**
     * Returns the constant name, e.g. "WARN".
     */
    public String value() {
        return name();
    }

    /**
     * Case-insensitive; an unknown name throws IllegalArgumentException.
     */
    public static LevelEnum fromValue(String value) {
        // Matching ignores case, so "warn" and "Warn" both return WARN.
        for (LevelEnum level : values()) {
            if (level.name().equalsIgnoreCase(value)) {
                return level;
            }
        }
        // null matches no name either, so null also throws.
        throw new IllegalArgumentException(value);
    }
}
