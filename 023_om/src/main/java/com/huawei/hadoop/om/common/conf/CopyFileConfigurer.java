/*
 * Copies files named in a config group into confDir, skipping any copy that is already up to date.
 * Each entry's "value" holds records "SRCFILE|SHA256|DSTFILE" separated by ";", followed by one
 * trailing field that is dropped. For each record, create hashes the source and any existing
 * target with SHA-256 and checks both against the expected hash. It then either skips the record,
 * fails, or copies the source to a ".tmp" sibling and renames that over the target. Destinations
 * are resolved under confDir and rejected if their canonical path leaves it.
 */
package com.huawei.hadoop.om.common.conf;

import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Writable;

/**
 * This class using to copy file group.
 */
public class CopyFileConfigurer implements Configurer
{
    /**
     * Key inside each entry's map whose text lists the copy records.
     */
    private final static String FIELD_VALUE = "value";

    private static final Log LOG = LogFactory.getLog(CopyFileConfigurer.class);

    @Override
    public void update(ConfigGroup config) throws IOException {
        // Callers must use create; update always throws.
        throw new UnsupportedOperationException("Update operation not suppoerted yet.");
    }

    /**
     * Copy file to confDir.
     *
     * @param config
     *      Configuration object to be saved onto disk.
     * @param confDir
     *      Directory where the configuration is to be saved.
     * @throws IOException
     */
    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        LOG.info("CopyFileConfigurer parameter : confDir = " + confDir);
        if (ValidateUtil.isNull(config, confDir)) {
            return;
        }

        Map<String, Map<String, String>> configMap = config.getConfig();
        if (null == configMap) {
            return;
        }

        Set<Map.Entry<String, Map<String, String>>> entrySet = configMap.entrySet();
        for (Map.Entry<String, Map<String, String>> property : entrySet) {
            Map<String, String> item = property.getValue();
            String value = item.get(FIELD_VALUE);
            // Blank entries are skipped rather than treated as errors.
            if (StringUtils.isBlank(value)) {
                continue;
            }
            // StringUtils.split drops empty tokens, so "a|h|b;;T" gives two tokens, not three.
            String[] copyFiles = StringUtils.split(value, ";");
            // Fewer than two tokens means there is no record before the trailing field, so the
            // entry is only warned about; "a|h|b" alone is one token and is skipped.
            if (copyFiles.length <= 1) {
                LOG.warn("Warn : Config value '" + value + "' format invalid, should be "
                    + "SRCFILE|SHA256|DSTFILE;SRCFILE|SHA256|DSTFILE;TIMESTAMP");
                continue;
            }

            // Drops the last token, so "/s/a|h1|x;/s/b|h2|y;T" leaves the records "/s/a|h1|x" and
            // "/s/b|h2|y".
            String[] newCopyFiles = new String[copyFiles.length - 1];
            System.arraycopy(copyFiles, 0, newCopyFiles, 0, copyFiles.length - 1);
            for (String fileItem : newCopyFiles) {
                // Adjacent separators count as one here, so "/s/a||x" splits into two parts and is
                // rejected below.
                String[] params = StringUtils.split(fileItem, "|");
                // A bad record aborts the whole create, and records copied before it stay copied.
                if (params.length < 3) {
                    LOG.error("Data format error, should be SRCFILE|SHA256|DSTFILE;TIMESTAMP, real value is " + value);
                    throw new IOException("Data format error, should be SRCFILE|SHA256|DSTFILE;TIMESTAMP, real value is " + value);
                }
                
                // A leading separator is removed, so DSTFILE "/etc/x" lands at confDir/etc/x.
                String fileName = StringUtils.removeStart(params[2], File.separator);
                String confDirPath = confDir.getCanonicalPath();
                String targetFileName = confDirPath + File.separator + fileName;
                String tmpTargetFileName = targetFileName + ".tmp";
                File targetFile = new File(targetFileName);
                // The canonical path resolves ".." and links, so a DSTFILE such as "../x" is
                // refused.
                if (!isInsideDir(targetFile, confDirPath)) {
                    LOG.error("Target file " + fileName + " is outside of " + confDirPath);
                    throw new IOException("Target file " + fileName + " is outside of " + confDirPath);
                }
                File sourceFile = new File(params[0]);
                File tmpTargetFile = new File(tmpTargetFileName);
                FileInputStream sourceFis = null;
                FileInputStream targetFis = null;
                String sourceSha256Value = "";
                String targetSha256Value = "";

                if (!sourceFile.isFile()) {
                    LOG.error("File copy failed, source file " + fileName + " doesn't exist.");
                    throw new FileNotFoundException("Copy file failed, source file " + fileName + " doesn't exist.");
                }

                // When no target file exists its hash stays "", which never equals a hex digest,
                // so the copy goes ahead.
                try {
                    sourceFis = new FileInputStream(sourceFile);
                    sourceSha256Value = DigestUtils.sha256Hex(sourceFis);

                    if (targetFile.isFile()) {
                        targetFis = new FileInputStream(targetFile);
                        targetSha256Value = DigestUtils.sha256Hex(targetFis);
                    }
                } catch (IOException e) {
                    LOG.error("Copy file failed. ", e);
                    throw e;
                } finally {
                    IOUtils.closeQuietly(sourceFis);
                    IOUtils.closeQuietly(targetFis);
                }

                // With an expected hash given: a target that already has it is skipped, and a
                // source that lacks it throws. For example, target h skips, target old and source
                // h copies, and source old throws. The comparison ignores case.
                if (StringUtils.isNotBlank(params[1])
                    && StringUtils.equalsIgnoreCase(targetSha256Value, params[1])) {
                    continue;
                } else if (StringUtils.isNotBlank(params[1])
                    && !StringUtils.equalsIgnoreCase(sourceSha256Value, params[1])) {
                    LOG.error("The file " + fileName + " is expired.");
                    throw new FileNotFoundException("The file " + fileName + " is expired, please sync files first.");
                }

                // Without an expected hash this is the only test, so identical contents are not
                // copied again.
                if (!StringUtils.equalsIgnoreCase(sourceSha256Value, targetSha256Value)) {
                    LOG.info("Copy file " + sourceFile + " to " + tmpTargetFile);
                    // Writing to the ".tmp" file first means the target is replaced by a rename,
                    // not written in place. A failed rename is only logged and leaves the old
                    // target in place.
                    FileUtils.copyFile(sourceFile, tmpTargetFile);
                    if (tmpTargetFile.renameTo(targetFile)) {
                        LOG.info("Rename file success.");
                    } else {
                        LOG.info("Rename file failed.");
                    }
                }
            } 
        }
    }

    /**
     * The trailing separator keeps "/conf" from accepting "/confX/a"; dirPath must already be
     * canonical, as create passes it.
     */
    private static boolean isInsideDir(File file, String dirPath) throws IOException {
        String base = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Arguments are ignored.
     */
    @Override
    public void setArgs(Map<String, Writable> args)
    {
    }
}
