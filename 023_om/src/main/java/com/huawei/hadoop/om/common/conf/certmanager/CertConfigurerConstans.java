/*
 * Holds the base directory of the certificate generation scripts. The directory is read from the
 * NODE_AGENT_HOME system property, with a fixed default when the property is unset.
 */
package com.huawei.hadoop.om.common.conf.certmanager;

public final class CertConfigurerConstans {
    static final String NODE_AGENT_PATH_KEY = "NODE_AGENT_HOME";

    static final String NODE_AGENT_PATH_DEF_VAL = "/opt/huawei/Bigdata/nodeagent";

    private CertConfigurerConstans(){

    }

    public static final String  CERT_GENERATE_SH_PATH = System.getProperty(NODE_AGENT_PATH_KEY,NODE_AGENT_PATH_DEF_VAL)+"/security/cert/conf";
}
