/*
 * Deletes files named in a ConfigGroup's values from the configuration directory. Each non-blank
 * value is expected in the form "file1|file2@suffix"; the part before '@' is split on '|', and
 * each name is resolved under the canonical confDir. Names that resolve outside confDir are logged
 * and skipped, and only existing regular files are deleted. update and setArgs do nothing.
 */
package com.huawei.hadoop.om.common.conf;

import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Writable;

/**
 * Remove the files listed in the config values from the config directory.
 */
public class RemoveFileConfigurer implements Configurer {
    private static final String FIELD_VALUE = "value";
    private static final Log LOG = LogFactory.getLog(RemoveFileConfigurer.class);

    @Override
    public void update(final ConfigGroup config) throws IOException {
    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        LOG.info("RemoveFileConfigurer parameter : confDir = " + confDir);
        if (ValidateUtil.isNull(config, confDir)) {
            return;
        }
        Map<String, Map<String, String>> configMap = config.getConfig();
        if (null == configMap) {
            return;
        }
        Set<Map.Entry<String, Map<String, String>>> entrySet = configMap.entrySet();
        for (Map.Entry<String, Map<String, String>> property : entrySet) {
            // Entries whose value is missing or blank are skipped.
            String value = property.getValue().get(FIELD_VALUE);
            if (StringUtils.isBlank(value)) {
                continue;
            }
            // Expected format: file1|file2@suffix
            String[] subStr = value.split("@");
            String fileNames = value;
            // "a.xml|b.xml@bak" splits into "a.xml|b.xml" and "bak", and only the first part names
            // files; a value with no '@' or with several is logged as an error but still used
            // whole as the file list.
            if (subStr.length == 2) {
                fileNames = subStr[0];
            } else {
                LOG.error("Error : value " + value + " format error.");
            }
            // The pipe is escaped because split takes a regular expression, in which a bare '|'
            // means alternation.
            String[] deleteFiles = fileNames.split("\\|");
            for (String fileName : deleteFiles) {
                if (!StringUtils.isBlank(fileName)) {
                    // Removing a leading separator keeps "/x.xml" relative to confDir instead of
                    // resolving it as an absolute path.
                    fileName = StringUtils.removeStart(fileName, File.separator);
                    // The canonical base resolves symbolic links; "../other.xml" normalizes
                    // outside it, is logged and skipped, and the loop continues with the next
                    // name.
                    Path basePath = Paths.get(confDir.getCanonicalPath());
                    Path targetPath = basePath.resolve(fileName).normalize();
                    if (!targetPath.startsWith(basePath)) {
                        LOG.error("Error : file " + fileName + " is outside the config directory.");
                        continue;
                    }
                    File targetFile = targetPath.toFile();
                    LOG.info("Remove file " + targetFile);
                    // Directories and missing files are skipped silently, and a failed delete
                    // produces no log line.
                    if (targetFile.isFile()) {
                        if (targetFile.delete()) {
                            LOG.info("Delete file success.");
                        }
                    }
                }
            }

        }
    }

    @Override
    public void setArgs(Map<String, Writable> args) {
        // Do nothing
    }
}
