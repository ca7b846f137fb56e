/*
 * Generates a certificate by running aes_generate_cert.sh from the shared certificate script
 * directory. The script receives eight configuration values in a fixed order. create asks
 * CertFileConfigurerUntil to join the script path and the trimmed values into one space-separated
 * command, then passes that command to ShellUtil. update and setArgs do nothing.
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

public class AesCertFileConfigurer implements Configurer
{
    /**
     * Resolved once, when the class loads, from CERT_GENERATE_SH_PATH.
     */
    private static final String shellPath = CertConfigurerConstans.CERT_GENERATE_SH_PATH + "/aes_generate_cert.sh";
    private static final Logger LOG = LoggerFactory.getLogger(AesCertFileConfigurer.class);

    @Override
    public void update(ConfigGroup config)
            throws IOException
    {
        return;
    }

    @Override
    public void create(ConfigGroup config, File confDir)
    {
        LOG.info("AesCertFileConfigurer start.");

        // The order of these keys is the order of the script's positional arguments. Every key
        // must have a group holding a value, or the command is not built.
        String[] parameters = new String[] {"aes.alias", "aes.keystore", "aes.storetype", "aes.storepass",  "aes.keyalg", "aes.keysize", "aes.keypass", "aes.validity"};
        String cmd = CertFileConfigurerUntil.getExecutiveCommand(config, parameters, shellPath);
        // A null command means the config or one of the key groups was missing. This check turns
        // that into an IllegalArgumentException before any shell command runs.
        Preconditions.checkArgument(cmd!=null, shellPath+" commond combines result is null.");

        ShellUtil.getResult(cmd);
        LOG.info("General cert success:" + config.getName());
    }

    @Override
    public void setArgs(Map<String, Writable> args)
    {
        return;
    }


}
