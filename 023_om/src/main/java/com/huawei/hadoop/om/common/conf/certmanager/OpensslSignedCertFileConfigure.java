/*
 * Creates a self-signed certificate file by running generate_openssl_cert_file.sh with three
 * configuration values. CertFileConfigurerUntil builds the command and ShellUtil runs it. update
 * and setArgs are empty.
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

public class OpensslSignedCertFileConfigure implements Configurer {

    private static final String shellPath = CertConfigurerConstans.CERT_GENERATE_SH_PATH+"/generate_openssl_cert_file.sh";
    private final static Logger LOG = LoggerFactory.getLogger(OpensslSignedCertFileConfigure.class);

    @Override
    public void update(ConfigGroup config) throws IOException {
    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {


        // Positional order for the script: key output path, pass phrase, days. Each key needs a
        // group holding a value.
        String[] parameters = new String[] {"openssl.keyout", "openssl.passout", "openssl.days"};
        String cmd = CertFileConfigurerUntil.getExecutiveCommand(config, parameters, shellPath);
        // Throws IllegalArgumentException without running the script if the config or one of these
        // key groups is missing.
        Preconditions.checkArgument(cmd != null, shellPath + " commond combines result is null.");

        ShellUtil.getResult(cmd);

        LOG.info("Create openssl signed cert file:{} successfully.", config.getName());
    }

    @Override
    public void setArgs(Map<String, Writable> args) {
    }
}
