/*
 * Creates a signed service certificate by running generate_openssl_cert_file.sh. The script
 * receives four required values, an optional domain, and a list of IP entries. It extends
 * OpensslSignedCertFileConfigure but overrides update, create and setArgs, so none of the parent's
 * code runs. create gets the full command from CertFileConfigurerUntil.getExecutiveCommandExts and
 * runs it through ShellUtil.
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

public class OpensslSignedServiceCertFileConfigurer extends OpensslSignedCertFileConfigure implements Configurer {
    private static final String SHELL_CMD = CertConfigurerConstans.CERT_GENERATE_SH_PATH+"/generate_openssl_cert_file.sh";
    private final static Logger LOG = LoggerFactory.getLogger(OpensslSignedServiceCertFileConfigurer.class);

    @Override
    public void update(ConfigGroup config)
            throws IOException
    {
        return;
    }

    @Override
    public void create(ConfigGroup config, File confDir) {
        LOG.info("Create openssl signed service cert start.");

        // The required keys set the first four script arguments in this order.
        String[] parameters = new String[] {"Openssl.Service.keyout", "Openssl.Service.password", "Openssl.Service.days", "Openssl.Service.cert"};
        // The domain is optional: when it has no group or an empty value, it is simply left out.
        String[] optionalParameters = new String[] {"Openssl.Service.domain"};
        // Example: if domain is set to "d" and Openssl.Service.ext is "a, b", the command ends
        // with "<cert> d IP:a,IP:b". If ext is missing or blank, the command ends after the
        // domain.
        String cmd = CertFileConfigurerUntil.getExecutiveCommandExts(config, parameters, optionalParameters, "Openssl.Service.ext", SHELL_CMD);
        Preconditions.checkArgument(cmd!=null, SHELL_CMD+" commond combines result is null.");

        ShellUtil.getResult(cmd);

        LOG.info("Create openssl signed service cert file:{} end.",config.getName());
    }

    @Override
    public void setArgs(Map<String, Writable> args) {
        return;
    }

}
