/*
 * Writes a Flume properties file named after the config group into confDir, leaving out the
 * settings of sinks that are switched off. create reads four switches (local file, Avro, HDFS,
 * HBase) and drops every key that names a disabled sink or its channel. It adds a default
 * filePrefix for the enabled HDFS and local-file sinks, then saves the result through
 * PropertiesConfiguration. update is unsupported and setArgs ignores its arguments.
 */
package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.utils.SyncIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlumeServerConfiguration implements Configurer
{
    private static final String FIELD_VALUE = "value";
    private static final Logger LOG = LoggerFactory.getLogger(IdFileConfigurer.class);
    protected String fileExtension ;

    public FlumeServerConfiguration()
    {
        fileExtension= ".properties";
    }

    public FlumeServerConfiguration(String extension)
    {
        this.fileExtension = extension;
    }
    /**
     * A switch is on unless it is missing, empty, or "off" in any case; "OFF" gives false, while
     * "on" or "no" gives true.
     */
    private boolean getSwitchValue(Map<String, Map<String, String>> config, String keyItem)
    {
        Map<String, String> tmp = config.get(keyItem);
        String value = tmp != null ? tmp.get(FIELD_VALUE) : "";
        if ((value == null) || (value.length() == 0) || (value.equalsIgnoreCase("off"))) {
            return false;
        }
        return true;
    }

    @Override
    public void update(ConfigGroup config) throws IOException
    {
        throw new UnsupportedOperationException("Update operation not suppoerted yet.");
    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException
    {
        FileOutputStream fos = null;
        try {
            String fileName;
            fileName = config.getName();
            fileName = fileName.trim();
            // Trimmed, then reduced to the last path component, so "../flume.properties" is
            // written as confDir/flume.properties.
            fileName = new File(fileName).getName();

            org.apache.commons.configuration.PropertiesConfiguration props =
                    new org.apache.commons.configuration.PropertiesConfiguration();
            Map<String, Map<String, String>> configMap = config.getConfig();

            // The switch keys contain the sink names themselves, so a switch that is off is
            // filtered out of the file along with its sink.
            boolean isSaveFile = getSwitchValue(configMap, "server.sources.local_file_sink.switch");
            boolean isSaveAvro = getSwitchValue(configMap, "server.sources.avro_sink.switch");
            boolean isSaveHdfs = getSwitchValue(configMap, "server.sources.hdfs_sink.switch");
            boolean isSaveHbase = getSwitchValue(configMap, "server.sources.hbase_sink.switch");

            Set<Map.Entry<String, Map<String, String>>> entrySet = configMap.entrySet();
            for (Map.Entry<String, Map<String, String>> property : entrySet) {
                String key = property.getKey();
                String value = property.getValue().get(FIELD_VALUE);
                Preconditions.checkArgument(key!= null, "Key is null for the config group " + config.getName());
                // A null key or value throws IllegalArgumentException, which is not wrapped and
                // escapes create instead of an IOException.
                Preconditions.checkArgument(value != null, "Value is null for the config group " + config.getName());

                // Matches anywhere in the key, so with HBase off both
                // "server.sinks.hbase_sink.type" and "server.channels.hbase_channel.type" are
                // skipped.
                if (((!isSaveFile) && ((0 <= key.indexOf("local_file_sink")) || (0 <= key.indexOf("local_file_channel")))) ||
                        ((!isSaveAvro) && ((0 <= key.indexOf("avro_sink")) || (0 <= key.indexOf("avro_channel")))) ||
                        ((!isSaveHbase) && ((0 <= key.indexOf("hbase_sink")) || (0 <= key.indexOf("hbase_channel")))) ||
                        ((!isSaveHdfs) && ((0 <= key.indexOf("hdfs_sink")) || (0 <= key.indexOf("hdfs_channel")))))
                       continue;
                props.addProperty(key.trim(), value.trim());
            }
            String prefixValue = "";
            if (isSaveHdfs) {
                // getString returns "" when the key is absent, so "%{basename}" is added only when
                // no non-empty prefix was configured.
                prefixValue = props.getString("server.sinks.hdfs_sink.hdfs.filePrefix", "");
                if (0 == prefixValue.length()) {
                    props.addProperty("server.sinks.hdfs_sink.hdfs.filePrefix", "%{basename}");
                }
            }

            if (isSaveFile) {
                prefixValue = props.getString("server.sinks.local_file_sink.sink.filePrefix", "");
                if (0 == prefixValue.length()) {
                    props.addProperty("server.sinks.local_file_sink.sink.filePrefix", "%{basename}");
                }
            }
            // Opened only after every entry passed its check, so a failed check keeps the old file.
            fos = new FileOutputStream(confDir + File.separator + fileName);
            props.save(fos);

        } catch (org.apache.commons.configuration.ConfigurationException e) {
            // Save errors from PropertiesConfiguration reach callers as IOException.
            throw new IOException(e);
        } finally {
            // Runs on every exit, including failures before the stream was opened, when fos is
            // still null.
            SyncIOUtil.sync(fos);
            IOUtils.closeStream(fos);
        }
    }

    @Override
    public void setArgs(Map<String, Writable> args)
    {
    }
}
