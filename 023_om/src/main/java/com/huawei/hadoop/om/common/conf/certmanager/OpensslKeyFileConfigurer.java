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

    private static final String shellPath = "/opt/huawei/Bigdata/nodeagent/secritery/conf/openssl_key_generate.sh";
    private static final String FIELD_VALUE = "value";

    @Override
    public void update(ConfigGroup config) throws IOException {

    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {

        Map<String, Map<String, String>> configMap = config.getConfig();

        Preconditions.checkArgument(configMap != null, "Input config is null.");

        String out = configMap.get("key.out").get("value");
        String passout = configMap.get("key.passout").get("value");
        String aes256 = configMap.get("key.aes256").get("value");
        Preconditions.checkArgument(out != null, "out value is null");
        Preconditions.checkArgument(passout != null, "passout value is null");
        Preconditions.checkArgument(aes256 != null, "aes256 value is null");

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(shellPath).append(" ");
        strBuilder.append(StringUtils.trim(out)).append(" ");
        strBuilder.append(StringUtils.trim(passout)).append(" ");
        strBuilder.append(StringUtils.trim(aes256));

        String command = "chmod 777 "+shellPath;
        ShellUtil.getResult(command);
        ShellUtil.getResult(strBuilder.toString());
    }

    @Override
    public void setArgs(Map<String, Writable> args) {

    }
}
