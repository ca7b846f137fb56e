/*
 * Both methods take a principal and a keytab path. setJaasConf changes the JVM-wide JAAS
 * configuration, and login changes the JVM-wide krb5 property and Hadoop's login user, so each
 * call affects everything else in the process.
 */
package com.huawei.hadoop.security;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Kerberos keytab login: a JAAS section for the ZooKeeper client and the Hadoop login through
 * UserGroupInformation.
 */
public final class LoginUtil {
    private LoginUtil() {
    }

    /**
     * Registers a JAAS section named loginContext that logs the principal in from the keytab.
     */
    public static void setJaasConf(String loginContext, String principal, String keytab) {
        // Captured before the replacement so every other section name still resolves through the
        // configuration that was in place; calling this again wraps the newer one in turn.
        final javax.security.auth.login.Configuration previous = javax.security.auth.login.Configuration
            .getConfiguration();
        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab);
        options.put("principal", principal);
        options.put("storeKey", "true");
        // Only the keytab is used, never a cached ticket.
        options.put("useTicketCache", "false");
        final AppConfigurationEntry[] entries = {new AppConfigurationEntry(
            "com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
            options)};
        javax.security.auth.login.Configuration.setConfiguration(new javax.security.auth.login.Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return loginContext.equals(name) ? entries : previous.getAppConfigurationEntry(name);
            }
        });
    }

    public static void login(String principal, String keytab, String krb5Path, Configuration conf)
        throws IOException {
        // Set before the Hadoop login so the Kerberos settings it reads come from this file.
        System.setProperty("java.security.krb5.conf", krb5Path);
        // The configuration is applied first so the keytab login below uses its security settings.
        UserGroupInformation.setConfiguration(conf);
        UserGroupInformation.loginUserFromKeytab(principal, keytab);
    }
}
