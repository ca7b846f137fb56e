/*
 * Downloads the files named in a config group from a remote controller host into confDir, using an
 * SSH public-key connection. setArgs must be called before create, because create reads the host
 * address, remote directory and SFTP port from those args. When any of config, confDir or args is
 * null, create logs the problem and returns. From each entry's value it takes the text before the
 * first opening parenthesis as a file name, and skips entries without one. All names are fetched
 * in one call. update does nothing.
 */
package com.huawei.hadoop.om.common.conf;

import com.huawei.hadoop.om.common.utils.FileUtil;
import com.huawei.hadoop.om.common.utils.SSHUtils;
import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.ObjectWritable;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadConfigFileConfigurer implements Configurer {

    private static final String FIELD_VALUE = "value";

    private static final Logger LOG = LoggerFactory.getLogger(UploadConfigFileConfigurer.class);

    /**
     * Set by setArgs. create casts the ControllerIP, SftpServerPort and remote-directory entries
     * to ObjectWritable and reads each wrapped value as a String.
     */
    private Map<String, Writable> args;

    @Override
    public void update(ConfigGroup config) throws IOException {

    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        if (ValidateUtil.isNull(config, confDir, args)) {
            LOG.error("Error : parameter error, config = {}, confDir = {}.", config, confDir);
            return;
        }

        String omsIp = (String) ((ObjectWritable) args.get("ControllerIP")).get();
        String omsConfigDir =
            (String) ((ObjectWritable) args.get("/opt/huawei/Bigdata/configs")).get();
        String omsSftpPort =
            (String) ((ObjectWritable) args.get("SftpServerPort")).get();

        // An unparsable or negative port falls back to 22, so abc and -1 both give 22, while 2022
        // is kept.
        int port = 22;
        try {
            port = Integer.parseInt(omsSftpPort);
            if (port < 0) {
                port = 22;
                LOG.error("Error : SFTP port {} invalid, set default to 22.", omsSftpPort);
            }
        } catch (Exception e) {
            LOG.error("Error : SFTP port {} invalid, set default to 22.", omsSftpPort);
            port = 22;
        }

        // Unlike a bad port, a missing host or directory is fatal and is reported as a
        // FileNotFoundException.
        if (ValidateUtil.isEmpty(omsIp, omsConfigDir)) {
            LOG.error("Error : parameter error, omsIp = {}, omsConfigDir = {}.", omsIp, omsConfigDir);
            throw new FileNotFoundException("File copy failed, OMS IP = " + omsIp + ", ConfigDir = " + omsConfigDir);
        }

        Map<String, Map<String, String>> configMap = config.getConfig();
        // A group without a map is treated as nothing to copy, not as an error.
        if (null == configMap) {
            LOG.info("Warn : config set is null, no config is updated.");
            return;
        }

        Set<Map.Entry<String, Map<String, String>>> entrySet = configMap.entrySet();
        List<String> fileNames = new ArrayList<String>();
        for (Map.Entry<String, Map<String, String>> property : entrySet) {
            String value = property.getValue().get(FIELD_VALUE);
            if (StringUtils.isBlank(value)) {
                continue;
            }

            // StringUtils.split drops empty tokens, so f.xml(desc) gives f.xml and desc, and f.xml
            // is kept. A value with no parenthesis gives a single token and is skipped.
            String[] fileNameInfo = StringUtils.split(value, "(");
            if (fileNameInfo.length <= 1) {
                LOG.info("Warn : Skip download file {}.", value);
                continue;
            }
            value = fileNameInfo[0];

            // value may contains filename
            fileNames.add(value);
        }

        // When nothing qualifies, no connection is opened.
        if (fileNames.isEmpty()) {
            LOG.info("Warn : config set is empty, no config is updated.");
            return;
        }

        // A false result becomes an IOException that lists every requested file.
        boolean result =
            SSHUtils.enhanceDownloadByPubKey(omsIp, port, omsConfigDir, FileUtil.getCanonicalPath(confDir), fileNames);

        if (!result) {
            throw new IOException("File copy from OMS failed, file list is " + fileNames);
        }
    }

    @Override
    public void setArgs(Map<String, Writable> args) {
        this.args = args;
    }

}
