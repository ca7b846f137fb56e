/*
 * Makes a certificate by running openssl_cert_generate.sh from a fixed absolute path. It reads
 * five values directly from the config map instead of using CertFileConfigurerUntil. create first
 * checks that every value exists. It then calls ShellUtil twice: once to chmod the script, then to
 * run the script with its arguments. update and setArgs do nothing.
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

public class OpensslCertFileConfigurer implements Configurer{

    /**
     * Absolute path that is not built from CERT_GENERATE_SH_PATH, so NODE_AGENT_HOME does not
     * change it.
     */
    private static final String shellPath = "/opt/huawei/Bigdata/nodeagent/secritery/conf/openssl_cert_generate.sh";
    private static final String FIELD_VALUE = "value";

    @Override
    public void update(ConfigGroup config)
            throws IOException
    {
        return;
    }

    @Override
    public void create(ConfigGroup config, File confDir)
    {

        // config itself is not null-checked, so a null config fails here with a
        // NullPointerException.
        Map<String,Map<String,String>> configMap = config.getConfig();

        Preconditions.checkArgument(configMap!= null, "Input config is null." );

        // Values are read in one order but passed to the script in another: key, passin, out,
        // subj, days.
        String out = getValue(configMap, "cert.out");
        String key = getValue(configMap, "cert.key");
        String passin = getValue(configMap, "cert.passin");

        String subj = getValue(configMap, "cert.subj");
        String days = getValue(configMap, "cert.days");
        Preconditions.checkArgument(key!=null, "key value is null");
        Preconditions.checkArgument(passin!=null, "passin value is null");

        Preconditions.checkArgument(out!=null, "out value is null");
        Preconditions.checkArgument(subj!=null, "subj value is null");
        Preconditions.checkArgument(days!=null, "days value is null");

        // Each value is trimmed of outer whitespace only, and values are separated by single
        // spaces, with no space after days.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(shellPath).append(" ");
        strBuilder.append(StringUtils.trim(key)).append(" ");
        strBuilder.append(StringUtils.trim(passin)).append(" ");
        strBuilder.append(StringUtils.trim(out)).append(" ");
        strBuilder.append(StringUtils.trim(subj)).append(" ");
        strBuilder.append(StringUtils.trim(days));


        // Runs before the script call, so the permission change is in place when the script
        // starts.
        String command = "chmod 777 "+shellPath;
        ShellUtil.getResult(command);
        ShellUtil.getResult(strBuilder.toString());
    }

    /**
     * Returns null when the name has no group or the group has no value entry, so callers can test
     * both cases with a single null check.
     */
    private static String getValue(Map<String,Map<String,String>> configMap, String name)
    {
        Map<String,String> entry = configMap.get(name);
        return entry == null ? null : entry.get(FIELD_VALUE);
    }

    @Override
    public void setArgs(Map<String, Writable> args)
    {
        return;
    }

}
