/*
 * Writes a config group out as a shell environment file in confDir, one export line per entry.
 * Only create does work: update throws and setArgs ignores its input. The text is built in memory
 * first, then written as UTF-8 in one call, and the finally block syncs and closes the stream on
 * every path.
 */
package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.utils.SyncIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;

public class SparkEnvFileConfigurer implements Configurer {

    private static final String FIELD_VALUE = "value";

    @Override
    public void update(ConfigGroup config) throws IOException {
        throw new UnsupportedOperationException("Update operation not suppoerted yet.");
    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(confDir);

        FileOutputStream fos = null;
        try {
            // Extract the File name from file being processed
            String fileName = config.getName();
            // A null or empty name stops here, before any stream is opened.
            if (StringUtils.isEmpty(fileName)) {
                throw new IllegalArgumentException("File name is empty.");
            }
            // Tail the path, if present
            fileName = new File(fileName).getName();

            Map<String, Map<String, String>> configMap = config.getConfig();
            Preconditions.checkNotNull(configMap);
            StringBuilder sb = new StringBuilder();

            Set<Map.Entry<String, Map<String, String>>> entrySet = configMap.entrySet();
            for (Map.Entry<String, Map<String, String>> item : entrySet) {
                // Entries with a null or empty key are skipped. For the rest, the inner map's
                // value field is appended as is, with no quoting. For example, key JAVA_HOME with
                // value /usr/java gives export JAVA_HOME=/usr/java.
                if (item == null || StringUtils.isEmpty(item.getKey())) {
                    continue;
                }

                sb.append("export ").append(item.getKey()).append("=").append(item.getValue().get(FIELD_VALUE))
                    .append("\n");
            }

            String fileContent = sb.toString();
            // Opening a FileOutputStream truncates any existing file of that name, so the file is
            // replaced rather than appended to.
            fos = new FileOutputStream(confDir + File.separator + fileName);
            fos.write(fileContent.getBytes("UTF-8"));
        } finally {
            SyncIOUtil.sync(fos);
            IOUtils.closeStream(fos);
        }
    }

    @Override
    public void setArgs(Map<String, Writable> args) {

    }

}
