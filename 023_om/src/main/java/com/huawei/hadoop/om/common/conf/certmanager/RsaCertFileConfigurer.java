/*
 * Creates an RSA child certificate by running generate_child_cert.sh with nine required
 * configuration values and an optional IP list. create checks config, builds the command with
 * CertFileConfigurerUntil.getExecutiveCommandExt, and runs it through ShellUtil. update and
 * setArgs return immediately.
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

public class RsaCertFileConfigurer implements Configurer
{
    private static final String shellPath = CertConfigurerConstans.CERT_GENERATE_SH_PATH + "/generate_child_cert.sh";
    private static final Logger LOG = LoggerFactory.getLogger(RsaCertFileConfigurer.class);

    @Override
    public void update(ConfigGroup config)
            throws IOException
    {
        return;
    }

    @Override
    public void create(ConfigGroup config, File confDir)
            throws IOException
    {
        LOG.info("Create RSA cert start.");

        // Checked here so that a null config fails with this message. Without the check, the
        // builder would return null for it, and config.getName in the final log would also fail.
        Preconditions.checkArgument(config != null, "Input config is null." );

        // These nine keys become the script's positional arguments in this order, so reordering
        // them changes what the script receives.
        String[] parameters = new String[] {"rsa.alias","rsa.keyalg","rsa.keysize","rsa.validity","rsa.keypass","rsa.storepass","rsa.startdate","rsa.keystore", "rsa.dname"};
        // rsa.ext is optional: when it is absent or blank, the command has only the nine values.
        // Otherwise each comma-separated item becomes an "IP:" entry in one final argument.
        String command = CertFileConfigurerUntil.getExecutiveCommandExt(config, parameters, "rsa.ext", shellPath);
        Preconditions.checkArgument(command!=null, shellPath+" commond combines result is null.");

        ShellUtil.getResult(command);

        LOG.info("Create RSA cert file:{} end.", config.getName());
    }

    @Override
    public void setArgs(Map<String, Writable> args)
    {
        return;
    }

}
