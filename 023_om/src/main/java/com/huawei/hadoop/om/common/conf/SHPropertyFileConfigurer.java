/*
 * Writes a ConfigGroup's settings as a shell-sourceable file of KEY="value" lines, one line per
 * entry, into confDir under the group name stripped to its last path element. Each value is
 * escaped so it keeps its literal text inside double quotes. update always throws, and setArgs
 * ignores its input.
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

/**
 * Generate shell property file of Linux with key and value.
 * 
 */
public class SHPropertyFileConfigurer implements Configurer {

    /**
     * Key of the inner map that holds each setting's value.
     */
    private static final String FIELD_VALUE = "value";

    protected String fileExtension;

    public SHPropertyFileConfigurer() {
        this.fileExtension = ".sh";
    }

    @Override
    public void update(final ConfigGroup config) throws IOException {
        throw new UnsupportedOperationException(
                "Update operation not suppoerted yet.");
    }

    @Override
    public void create(final ConfigGroup config, final File confDir)
            throws IOException {
        // A null group or directory throws NullPointerException before any file is touched.
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(confDir);

        FileOutputStream fos = null;
        try {
            String fileName = config.getName();
            fileName = fileName.trim();
            // Test input filename is valid. The action is to remove any
            // processing symbol such as /,../,./
            fileName = new File(fileName).getName();

            Map<String, Map<String, String>> configMap = config.getConfig();
            Preconditions.checkNotNull(configMap);
            StringBuilder sb = new StringBuilder();
            Set<Map.Entry<String, Map<String, String>>> entrySet = configMap.entrySet();
            for(Map.Entry<String, Map<String, String>> item : entrySet){
              // Null entries and entries with an empty key are skipped, so no line ever starts
              // with "=".
              if(item == null || StringUtils.isEmpty(item.getKey())){
                  continue;
              }
              // A value a"b$c is written as KEY="a\"b\$c"; a missing value makes escapeShellValue
              // return null, which StringBuilder appends as the text null.
              sb.append(item.getKey()).append("=").append("\"").append(escapeShellValue(item.getValue().get(FIELD_VALUE))).append("\"").append("\n");
            }
            String fileContent = sb.toString();
            // The content is built in full before the file is opened, so an exception during
            // building leaves any existing file unchanged.
            fos = new FileOutputStream(confDir + File.separator + fileName);
            fos.write(fileContent.getBytes("UTF-8"));
        } finally {
            // Runs on both success and failure, syncing and closing the stream if it was opened.
            SyncIOUtil.sync(fos);
            IOUtils.closeStream(fos);
        }
    }

    /**
     * Prefixes a backslash to each of the four characters that keep special meaning inside shell
     * double quotes: backslash, double quote, dollar sign and backtick. All other characters are
     * copied unchanged.
     */
    private static String escapeShellValue(final String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '"' || c == '$' || c == '`') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    @Override
    public void setArgs(final Map<String, Writable> args) {
        // Do nothing
    }
}
