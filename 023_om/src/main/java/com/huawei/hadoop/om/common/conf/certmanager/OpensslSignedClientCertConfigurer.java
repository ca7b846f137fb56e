/*
 * Produces a client certificate by reading five "Client." values from the config map and running a
 * script with them. create checks that every value exists. It then builds the command as shellPath
 * followed by key, passin, out, deststorepass and days. It runs a chmod on shellPath, then the
 * command, through ShellUtil. update and setArgs are empty.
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

public class OpensslSignedClientCertConfigurer implements Configurer {
    private static final String shellPath ="";
    private static final String FIELD_VALUE = "value";

    @Override
    public void update(ConfigGroup config) throws IOException {
    }

    /**
     * Throws a NullPointerException if config is null. Throws IllegalArgumentException if
     * getConfig returns null or any of the five values is missing.
     */
    @SuppressWarnings("Duplicates")
    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        Map<String, Map<String, String>> configMap = config.getConfig();
        Preconditions.checkArgument(configMap != null, "Input config is null.");

        // The local names differ from the keys they read: key holds Client.keyout, and passin
        // holds Client.passout.
        String out = getValue(configMap, "Client.out");
        String key = getValue(configMap, "Client.keyout");
        String passin = getValue(configMap, "Client.passout");
        String deststorepass = getValue(configMap, "Client.deststorepass");
        String days = getValue(configMap, "Client.days");

        Preconditions.checkArgument(key != null, "key value is null");
        Preconditions.checkArgument(passin != null, "passin value is null");

        Preconditions.checkArgument(out != null, "out value is null");
        Preconditions.checkArgument(deststorepass != null, "subj value is null");
        Preconditions.checkArgument(days != null, "days value is null");

        // The arguments are passed in the order key, passin, out, deststorepass, days. This
        // differs from the order in which the values are read above.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(shellPath).append(" ");
        strBuilder.append(StringUtils.trim(key)).append(" ");
        strBuilder.append(StringUtils.trim(passin)).append(" ");
        strBuilder.append(StringUtils.trim(out)).append(" ");
        strBuilder.append(StringUtils.trim(deststorepass)).append(" ");
        strBuilder.append(StringUtils.trim(days));

        // Runs before the command itself, so the permission change comes first.
        String command = "chmod 777 " + shellPath;
        ShellUtil.getResult(command);
        ShellUtil.getResult(strBuilder.toString());
    }

    /**
     * Yields null when the name has no group or the group lacks a value entry.
     */
    private static String getValue(Map<String, Map<String, String>> configMap, String name) {
        Map<String, String> group = configMap.get(name);
        return group == null ? null : group.get(FIELD_VALUE);
    }

    @Override
    public void setArgs(Map<String, Writable> args) {

    }
}
