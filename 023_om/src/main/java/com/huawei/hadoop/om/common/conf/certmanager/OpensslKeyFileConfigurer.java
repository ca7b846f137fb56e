/*
 * Generates a private key file by running openssl_key_generate.sh from a fixed absolute path.
 * create reads three values from the config map: output path, pass phrase, and the aes256 setting.
 * It checks that each is present, builds "script out passout aes256", then runs a chmod on the
 * script followed by the command through ShellUtil. update and setArgs are empty.
 */
package com.huawei.hadoop.om.common.conf.certmanager;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.conf.ConfigGroup;
import com.huawei.hadoop.om.common.conf.Configurer;
import com.huawei.hadoop.om.extern.monitor.ShellUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.Writable;

public class OpensslKeyFileConfigurer implements Configurer {

    /**
     * Fixed absolute path, independent of CERT_GENERATE_SH_PATH and NODE_AGENT_HOME.
     */
    private static final String shellPath = "/opt/huawei/Bigdata/nodeagent/secritery/conf/openssl_key_generate.sh";
    private static final String FIELD_VALUE = "value";

    @Override
    public void update(ConfigGroup config) throws IOException {

    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {

        // A null config throws a NullPointerException here. A null map from getConfig throws
        // IllegalArgumentException on the next line.
        Map<String, Map<String, String>> configMap = config.getConfig();

        Preconditions.checkArgument(configMap != null, "Input config is null.");

        String out = getValue(configMap, "key.out");
        String passout = getValue(configMap, "key.passout");
        String aes256 = getValue(configMap, "key.aes256");
        Preconditions.checkArgument(out != null, "out value is null");
        Preconditions.checkArgument(passout != null, "passout value is null");
        Preconditions.checkArgument(aes256 != null, "aes256 value is null");

        // Argument order for the script is out, passout, aes256. Each value is trimmed of outer
        // whitespace and separated by one space.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(shellPath).append(" ");
        strBuilder.append(StringUtils.trim(out)).append(" ");
        strBuilder.append(StringUtils.trim(passout)).append(" ");
        strBuilder.append(StringUtils.trim(aes256));

        // Issued before the script command, so the script's permissions are changed first.
        String command = "chmod 777 "+shellPath;
        ShellUtil.getResult(command);
        ShellUtil.getResult(strBuilder.toString());
    }

    /**
     * Returns null when the name has no group or the group has no value entry, so one null check
     * covers both cases.
     */
    private static String getValue(Map<String, Map<String, String>> configMap, String name) {
        Map<String, String> group = configMap.get(name);
        return group == null ? null : group.get(FIELD_VALUE);
    }

    @Override
    public void setArgs(Map<String, Writable> args) {

    }
}
