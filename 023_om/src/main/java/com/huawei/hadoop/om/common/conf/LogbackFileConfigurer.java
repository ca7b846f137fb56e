/*
 * Turns a flat map of dotted, bracket-indexed keys from a ConfigGroup into a Logback configuration
 * object model and writes it as XML to confDir under the group's name. create routes each entry by
 * key: a fixed set of exact keys sets root, context, timestamp and scan settings, and keys
 * starting with "property", "appender" or "logger" go to a resolver for that list. Each resolver
 * reads a 1-based index from the first bracket pair, pads its list with empty objects up to that
 * index, and sets one field chosen by the key's suffix. Entries are applied in the map's iteration
 * order. update and setArgs do nothing.
 */
package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.conf.logback.Appender;
import com.huawei.hadoop.om.common.conf.logback.AppenderRef;
import com.huawei.hadoop.om.common.conf.logback.Configuration;
import com.huawei.hadoop.om.common.conf.logback.LevelEnum;
import com.huawei.hadoop.om.common.conf.logback.Logger;
import com.huawei.hadoop.om.common.conf.logback.ObjectFactory;
import com.huawei.hadoop.om.common.conf.logback.Property;
import com.huawei.hadoop.om.common.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.Writable;

/**
 * Resolve key into objects formulate them and dump them to xml file.
 * 
 */
public class LogbackFileConfigurer implements Configurer {

    /**
     * Key of the inner map that holds each setting's value.
     */
    private static final String FIELD_VALUE = "value";

    /**
     * Index used when a key has no bracket index, or an index of zero or less, so such keys all
     * target the first list element.
     */
    private static final int LIST_START_INDEX = 1;

    @Override
    public void update(ConfigGroup config) throws IOException {

    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        // A null group produces no file and no error.
        if (null == config) {
            return;
        }

        String fileName = config.getName();
        if (StringUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("File name is empty.");
        }
        fileName = StringUtils.trim(fileName);
        // Test input filename is valid. The action is to remove any
        // processing symbol such as /,../,./
        fileName = new File(fileName).getName();

        Map<String, Map<String, String>> tmp = config.getConfig();
        // A group without a setting map throws NullPointerException before anything is written.
        Preconditions.checkNotNull(tmp);
        Iterator<Map.Entry<String, Map<String, String>>> itr = tmp.entrySet()
            .iterator();

        ObjectFactory objFac = new ObjectFactory();
        Configuration conf = objFac.createConfiguration();
        while (itr.hasNext()) {
            Map.Entry<String, Map<String, String>> item = itr.next();
            Map<String, String> value = item.getValue();
            // If an entry has no "value", actValue is null and is passed on as is.
            String actValue = value.get(FIELD_VALUE);
            String key = item.getKey();
            switch (key) {
                case "root.level": {
                    conf.getRoot().setLevel(LevelEnum.fromValue(actValue));
                } break;
                case "root.appender-ref.ref": {
                    conf.getRoot().getAppenderRef().setRef(actValue);
                } break;
                case "contextName": {
                    conf.setContextName(actValue);
                } break;
                case "timestamp.key": {
                    conf.getTimestamp().setKey(actValue);
                } break;
                case "timestamp.datePattern": {
                    conf.getTimestamp().setDatePattern(actValue);
                } break;
                case "scanPeriod":{
                    conf.setScanPeriod(actValue);
                } break;
                case "debug":{
                    // parseBoolean treats anything other than "true" in any case, including null,
                    // as false.
                    conf.setDebug(Boolean.parseBoolean(actValue));
                } break;
                case "scan":{
                    conf.setScan(Boolean.parseBoolean(actValue));
                } break;
                // Keys that match no exact case and none of the three prefixes are ignored without
                // warning.
                default: {
                    if (StringUtils.startsWith(key, "property")) {
                        resolveProperties(conf, key, actValue);
                    } else if (StringUtils.startsWith(key, "appender")) {
                        resolveAppenders(conf, key, actValue);
                    } else if (StringUtils.startsWith(key, "logger")) {
                        resolveLoggers(conf, key, actValue);
                    }
                }
            }

        }

        // The target path is built by joining confDir and the sanitized name with the platform
        // separator.
        XMLUtils.objectToXml(conf, confDir + File.separator + fileName);

    }

    private void resolveProperties(Configuration conf, String key,
        String actValue) {
        // "property[3].name" gives substringBefore "property[3" and then "3"; a key with no
        // brackets yields "" and so index 1. A non-numeric index such as "[x]" throws
        // NumberFormatException.
        String tmpIndex = StringUtils.substringAfter(
            StringUtils.substringBefore(key, "]"), "[");
        int index = StringUtils.isNotEmpty(tmpIndex)
            && Integer.valueOf(tmpIndex) > 0 ? Integer.valueOf(tmpIndex)
            : LIST_START_INDEX;
        // Pads the list with empty objects so get(index - 1) is valid; index 3 on an empty list
        // adds three properties, the first two empty until their own keys arrive.
        while (conf.getProperty().size() < index) {
            conf.getProperty().add(new Property());
        }
        Property prop = conf.getProperty().get(index - 1);
        // Suffixes other than ".name" and ".value" leave the padded property unchanged.
        if (StringUtils.endsWith(key, ".name")) {
            prop.setName(actValue);
        } else if (StringUtils.endsWith(key, ".value")) {
            prop.setValue(actValue);
        }
    }

    private void resolveAppenders(Configuration conf, String key,
        String actValue) {
        String tmpIndex = StringUtils.substringAfter(
            StringUtils.substringBefore(key, "]"), "[");
        int index = StringUtils.isNotEmpty(tmpIndex)
            && Integer.valueOf(tmpIndex) > 0 ? Integer.valueOf(tmpIndex)
            : LIST_START_INDEX;
        while (conf.getAppender().size() < index) {
            conf.getAppender().add(new Appender());
        }
        Appender append = conf.getAppender().get(index - 1);
        // The endsWith checks are ordered so the specific suffixes win: ".rollingPolicy.class",
        // ".triggeringPolicy.class" and ".timeBasedFileNamingAndTriggeringPolicy.class" all end in
        // ".class", which is why the bare appender ".class" is tested last.
        if (StringUtils.endsWith(key, ".name")) {
            append.setName(actValue);
        } else if (StringUtils.endsWith(key, ".file")) {
            append.setFile(actValue);
        } else if (StringUtils.endsWith(key, ".target")) {
            append.setTarget(actValue);
        } else if (StringUtils.endsWith(key, ".append")) {
            // Boolean.valueOf gives true only for "true" in any case; any other text or null gives
            // false.
            append.setAppend(Boolean.valueOf(actValue));
        } else if (StringUtils.endsWith(key, ".prudent")) {
            append.setPrudent(Boolean.valueOf(actValue));
        } else if (StringUtils.endsWith(key, ".rollingPolicy.class")) {
            append.getRollingPolicy().setClazz(actValue);
        } else if (StringUtils
            .endsWith(key, ".rollingPolicy.fileNamePattern")) {
            append.getRollingPolicy().setFileNamePattern(actValue);
        } else if (StringUtils.endsWith(key, ".rollingPolicy.minIndex")) {
            // Long.valueOf throws NumberFormatException on a null or non-numeric value, which
            // aborts the whole create call.
            append.getRollingPolicy().setMinIndex(Long.valueOf(actValue));
        } else if (StringUtils.endsWith(key, ".rollingPolicy.maxIndex")) {
            append.getRollingPolicy().setMaxIndex(Long.valueOf(actValue));
        } else if (StringUtils.endsWith(key, ".rollingPolicy.maxHistory")) {
            append.getRollingPolicy().setMaxHistory(Long.valueOf(actValue));
        } else if (StringUtils.endsWith(key, ".triggeringPolicy.class")) {
            append.getTriggeringPolicy().setClazz(actValue);
        } else if (StringUtils.endsWith(key, ".triggeringPolicy.maxFileSize")) {
            append.getTriggeringPolicy().setMaxFileSize(actValue);
        } else if (StringUtils
            .endsWith(key, ".timeBasedFileNamingAndTriggeringPolicy.class")) {
            // This policy is nested inside the rolling policy, not set on the appender itself.
            append.getRollingPolicy().getTimeBasedFileNamingAndTriggeringPolicy()
                .setClazz(actValue);
        } else if (StringUtils
            .endsWith(key, ".timeBasedFileNamingAndTriggeringPolicy.maxFileSize")) {
            append.getRollingPolicy().getTimeBasedFileNamingAndTriggeringPolicy()
                .setMaxFileSize(actValue);
        } else if (StringUtils.endsWith(key, ".encoder.pattern")) {
            append.getEncoder().setPattern(actValue);
        } else if (StringUtils.endsWith(key, ".class")) {
            append.setClazz(actValue);
        }

    }

    private void resolveLoggers(Configuration conf, String key, String actValue) {
        // The logger index comes from the first bracket pair, so in
        // "logger[2].appender-ref[3].ref" it is 2.
        String tmpIndex = StringUtils.substringAfter(
            StringUtils.substringBefore(key, "]"), "[");
        int index = StringUtils.isNotEmpty(tmpIndex)
            && Integer.valueOf(tmpIndex) > 0 ? Integer.valueOf(tmpIndex)
            : LIST_START_INDEX;
        while (conf.getLogger().size() < index) {
            conf.getLogger().add(new Logger());
        }
        Logger logger = conf.getLogger().get(index - 1);
        if (StringUtils.endsWith(key, ".name")) {
            logger.setName(actValue);
        } else if (StringUtils.endsWith(key, ".additivity")) {
            logger.setAdditivity(Boolean.valueOf(actValue));
        } else if (StringUtils.endsWith(key, ".level.value")) {
            logger.getLevel().setValue(LevelEnum.fromValue(actValue));
        } else if (StringUtils.contains(key, "appender-ref")) {
            String subKey = StringUtils.substringAfter(key, "appender-ref");
            // For "logger[2].appender-ref[3].ref" the text after "appender-ref" is "[3].ref",
            // giving sub-index 3; "logger[2].appender-ref.ref" has no bracket there and uses index
            // 1.
            tmpIndex = StringUtils.substringBefore(
                StringUtils.substringAfterLast(subKey, "["), "]");
            int subIndex = StringUtils.isNotEmpty(tmpIndex)
                && Integer.valueOf(tmpIndex) > 0 ? Integer.valueOf(tmpIndex)
                : LIST_START_INDEX;
            // Pads the logger's appender-ref list the same way as the top-level lists, so
            // references can arrive in any order.
            while (logger.getAppenderRef().size() < subIndex) {
                logger.getAppenderRef().add(new AppenderRef());
            }
            AppenderRef appRef = logger.getAppenderRef().get(subIndex - 1);
            appRef.setRef(actValue);
        }
    }

    /**
     * This configurer takes no arguments.
     */
    @Override
    public void setArgs(Map<String, Writable> args) {
        // Do nothing
    }

}
