/*
 * Generates an executable bash wrapper that runs a Python script from the config directory and
 * passes on every argument the wrapper receives. create first reduces the group's name to a bare
 * file name and creates the file. It then writes the script text from prepareFileContent and
 * limits the file to owner read, write and execute. prepareFileContent takes the script name from
 * the python.file entry. It uses getCorrectPath to drop a trailing _UPDATED from the directory, so
 * the wrapper points at the directory without that suffix. update throws and setArgs does nothing.
 */
package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.utils.FileUtil;
import com.huawei.hadoop.om.common.utils.SyncIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopoShellConfigurer implements Configurer {
    private static final String FIELD_VALUE = "value";

    private static final Logger LOG = LoggerFactory.getLogger(TopoShellConfigurer.class);

    private static final String NEW_LINE = "\n";

    private static final String PYTHON_FILE = "python.file";

    @Override
    public void update(ConfigGroup config) throws IOException {
        throw new UnsupportedOperationException("Update operation not supported yet.");
    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        // A null group is logged and ignored rather than thrown, so the caller gets no file and no
        // exception.
        if (null == config) {
            LOG.error("config is null.");
            return;
        }
        FileOutputStream fos = null;
        try {
            // Extract the File name from file being processed
            String fileName = config.getName();
            fileName = fileName.trim();
            // Only the last path component is kept, so a name such as conf/topo.sh is written as
            // topo.sh directly under confDir.
            fileName = new File(fileName).getName();

            // Fetch the config map
            Map<String, Map<String, String>> configMap = config.getConfig();
            Preconditions.checkArgument(configMap != null, "Config Map is null for ConfigGroup" + fileName);

            // Create empty file
            File file = new File(confDir + File.separator + fileName);
            // createNewFile returns false when the file already exists. That case is only logged,
            // and the stream below still overwrites the old content.
            boolean isCreateSuccess = file.createNewFile();
            if (!isCreateSuccess) {
                LOG.error("Create file failed:" + FileUtil.getCanonicalPath(file));
            }

            // Write to file
            String fileContent = prepareFileContent(configMap, confDir);
            fos = new FileOutputStream(file);
            fos.write(fileContent.getBytes("UTF-8"));

            // Set 700 permission
            Set<PosixFilePermission> fileChmodSet = new HashSet<PosixFilePermission>();
            fileChmodSet.add(PosixFilePermission.OWNER_READ);
            fileChmodSet.add(PosixFilePermission.OWNER_WRITE);
            fileChmodSet.add(PosixFilePermission.OWNER_EXECUTE);
            try {
                // Owner read, write and execute alone give mode 700, and execute is what lets the
                // wrapper run directly. A failure is rethrown as an IOException that carries the
                // cause's text.
                Files.setPosixFilePermissions(Paths.get(file.getCanonicalPath()), fileChmodSet);
            } catch (IOException e) {
                throw new IOException("Failed to change the file permission," + file + "because " + e);
            }
        } finally {
            SyncIOUtil.sync(fos);
            IOUtils.closeStream(fos);
        }
    }

    private String prepareFileContent(Map<String, Map<String, String>> configMap, File confDir) {
        Preconditions.checkArgument((configMap != null), "Input config is null.");

        // The map must hold a python.file entry with a value field, because both lookups are
        // dereferenced without a check.
        String pythonFile = configMap.get(PYTHON_FILE).get(FIELD_VALUE);

        StringBuilder builder = new StringBuilder();
        builder.append("#!/bin/bash");
        builder.append(NEW_LINE);
        // Example: confDir /srv/conf_UPDATED with python.file topo.py gives python
        // '/srv/conf/topo.py' "$@", which forwards every wrapper argument unchanged.
        builder.append("python " + shellQuote(getCorrectPath(confDir) + "/" + pythonFile.trim()) + " \"$@\"");

        return builder.toString();
    }

    private static String shellQuote(String text) {
        // Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen). So ab'c becomes 'ab'\''c', which the shell reads as one literal word.
        return "'" + text.replace("'", "'\\''") + "'";
    }

    private String getCorrectPath(File confDir) {
        String absolutePath = FileUtil.getCanonicalPath(confDir);
        // Only a trailing _UPDATED is removed: /srv/conf_UPDATED becomes /srv/conf, while
        // /srv/conf stays unchanged.
        if (absolutePath != null && absolutePath.endsWith("_UPDATED")) {
            int suffixLength = "_UPDATED".length();
            absolutePath = absolutePath.substring(0, absolutePath.length() - suffixLength);
        }
        return absolutePath;
    }

    @Override
    public void setArgs(Map<String, Writable> args) {

    }
}
