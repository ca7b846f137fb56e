/*
 * Generates the dbservice client truststore and certificate by running dbclient_cert_generate.sh.
 * The script receives four configuration values, which CertFileConfigurerUntil joins into one
 * command line that ShellUtil then runs. update and setArgs return at once, so only create does
 * work.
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

public class DbserviceClientCertFileConfigurer implements Configurer {
    private static final String SHELL_CMD = CertConfigurerConstans.CERT_GENERATE_SH_PATH + "/dbclient_cert_generate.sh";
    private static final Logger LOG = LoggerFactory.getLogger(DbserviceClientCertFileConfigurer.class);

    @Override
    public void update(ConfigGroup config)
            throws IOException
    {
        return;
    }

    @Override
    public void create(ConfigGroup config, File confDir) {
        LOG.info("dbclient cert generate start");
        // Array order is argument order: truststore, password, days, jks. Reordering the keys
        // changes what the script reads in each position.
        String[] parameters = new String[] {"dbs.client.truststore", "dbs.client.password", "dbs.client.days", "dbs.client.jks"};
        String cmd = CertFileConfigurerUntil.getExecutiveCommand(config, parameters, SHELL_CMD);
        // A null command means the config or one of these key groups is absent, so the script is
        // not run and IllegalArgumentException is thrown.
        Preconditions.checkArgument(cmd!=null, SHELL_CMD+" commond combines result is null.");

        ShellUtil.getResult(cmd);

        LOG.info("dbclient cert file:{} generate end.", config.getName());
    }

    @Override
    public void setArgs(Map<String, Writable> args) {
        return;
    }
}
