/*
 * Creates dbservice certificate files by running dbservice_cert_generate.sh with four
 * configuration values in a fixed order. The command is built by
 * CertFileConfigurerUntil.getExecutiveCommand and then run through ShellUtil. update and setArgs
 * are empty, so create is the only method that has an effect.
 */
package com.huawei.hadoop.om.common.conf.certmanager;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.conf.ConfigGroup;
import com.huawei.hadoop.om.common.conf.Configurer;
import com.huawei.hadoop.om.extern.monitor.ShellUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbserviceCertFileConfiugurer implements Configurer {
    private static final String SHELL_CMD = CertConfigurerConstans.CERT_GENERATE_SH_PATH+"/dbservice_cert_generate.sh";
    private final static Logger LOG = LoggerFactory.getLogger(DbserviceCertFileConfiugurer.class);

    @Override
    public void update(ConfigGroup config) throws IOException {

    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        LOG.info("Start to create dbservice cert file.");

        // These keys become the script's positional arguments in this order. Each key must be
        // present in the group and hold a value.
        String[] parameters = new String[] {"dbs.cert.out.key", "dbs.cert.out.cert","dbs.cert.passin","dbs.cert.days"};
        String cmd = CertFileConfigurerUntil.getExecutiveCommand(config, parameters, SHELL_CMD);

        // Throws IllegalArgumentException before running anything if the config or one of the key
        // groups is missing.
        Preconditions.checkArgument(cmd!=null, SHELL_CMD+" commond combines result is null.");

        ShellUtil.getResult(cmd);
        LOG.info("Create dbservice cert file:{} success.", config.getName());
    }

    @Override
    public void setArgs(Map<String, Writable> args) {

    }
}
