/*
 * Builds the text of a Kerberos client configuration from the setting map of a ConfigGroup, where
 * each setting name maps to an inner map whose "value" entry holds the setting. create builds that
 * text once and then writes the same bytes to each file named in the comma-separated
 * "replicate.configurations.filenames" setting, adding the ".conf" extension to each name.
 * Sections are written in the order kdcdefaults (only when kdc_ports has a value), libdefaults,
 * realms, domain_realm and logging. update always throws, and setArgs ignores its input.
 */
package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.utils.SyncIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;

public class KerberosFileConfigurer implements Configurer {

    /**
     * Key of the inner map that holds a setting's actual value; every lookup in this class reads
     * through it.
     */
    private static final String FIELD_VALUE = "value";

    /**
     * Suffix appended to each target name from the replicate list; it is protected, so a subclass
     * can assign a different extension.
     */
    protected String fileExtension = ".conf";

    @Override
    public void update(final ConfigGroup config)
        throws IOException {
        throw new UnsupportedOperationException(
            "Update operation not suppoerted yet.");

    }

    @Override
    public void create(final ConfigGroup config, final File confDir)
        throws IOException {
        FileOutputStream fos = null;
        try {
            // The whole file text is built before any file is opened, so a missing or null
            // required setting fails here and writes nothing.
            Map<String, Map<String, String>> configMap = config.getConfig();
            String fileContent = constructPropertyFile(configMap);

            // The same content is written to every file named in the list
            String[] fileNames = configMap
                    .get("replicate.configurations.filenames")
                    .get(FIELD_VALUE).split(",");
            for (String fileName : fileNames) {
                // Split leaves the spaces around commas, so trimming matters: "krb5, client"
                // becomes "krb5.conf" and "client.conf".
                fileName = fileName.trim() + fileExtension;

                // Base and target are both made absolute and normalized before comparing;
                // "../x.conf" normalizes to the parent of confDir, fails startsWith, and stops the
                // loop with an IOException, while files written in earlier iterations stay on
                // disk.
                Path basePath = confDir.toPath().toAbsolutePath().normalize();
                Path targetPath = basePath.resolve(fileName).normalize();
                if (!targetPath.startsWith(basePath)) {
                    throw new IOException("File " + fileName + " is outside the config directory.");
                }

                // FileOutputStream truncates an existing file, so each target is fully replaced by
                // the new content.
                fos = new FileOutputStream(targetPath.toFile());
                fos.write(fileContent.getBytes("UTF-8"));
                // Each file is synced through SyncIOUtil and closed inside the loop, so only one
                // stream is open at a time.
                SyncIOUtil.sync(fos);
                IOUtils.closeStream(fos);
            }
        } finally {
            // Runs on both normal exit and failure, so a stream left open by a failed write is
            // still synced and closed.
            SyncIOUtil.sync(fos);
            IOUtils.closeStream(fos);
        }

    }

    /**
     * Reads every setting, checks that the required ones are present, then appends the sections in
     * a fixed order and returns the full text; it is called only from create.
     */
    private String constructPropertyFile(final Map<String, Map<String, String>> configMap) {

        Preconditions.checkArgument(configMap != null, "Input config is null.");
        // configMap.get returns null for an absent key, and the chained get then throws
        // NullPointerException, so each key read this way must exist even when its value may be
        // null.
        String default_realm = configMap.get("default_realm")
            .get(FIELD_VALUE);
        String realms_kdc = configMap.get("realms.kdc")
            .get(FIELD_VALUE);
        String logging_kdc = configMap.get("logging.kdc")
            .get(FIELD_VALUE);
        String logging_admin_server = configMap
            .get("logging.admin_server").get(FIELD_VALUE);
        String logging_default = configMap.get("logging.default")
            .get(FIELD_VALUE);
        String kdc_timeout = configMap.get("kdc_timeout")
            .get(FIELD_VALUE);
        String kdc_ports = configMap.get("kdc_ports").get(FIELD_VALUE);
        String use_dns_lookup = configMap.get("use_dns_lookup")
            .get(FIELD_VALUE);
        String  udp_preference_limit = configMap
            .get("udp_preference_limit").get(FIELD_VALUE);
        String max_retries = configMap.get("max_retries")
            .get(FIELD_VALUE);
        // [realms] configuration item
        String realms_admin_server = configMap
            .get("realms.admin_server").get(FIELD_VALUE);
        String realms_kpasswd_server = configMap
            .get("realms.kpasswd_server").get(FIELD_VALUE);
        String dns_lookup_kdc = configMap.get("dns_lookup_kdc")
            .get(FIELD_VALUE);
        String dns_lookup_realm = configMap.get("dns_lookup_realm")
            .get(FIELD_VALUE);
        // peer_realm and peer_kdc_server are the only settings whose key may be absent; a missing
        // key yields null here.
        String peer_realm = configMap.get("peer_realm") != null
            ? configMap.get("peer_realm").get(FIELD_VALUE) : null;
        String peer_kdc_server = configMap.get("peer_kdc_server") != null
             ? configMap.get("peer_kdc_server").get(FIELD_VALUE)
             : null;
        
        String kdc_renewable = configMap.get("kdc_renewable").get(FIELD_VALUE);
        String kdc_forwardable = configMap.get("kdc_forwardable").get(FIELD_VALUE);
        String kdc_max_renewable_life = configMap.get("kdc_max_renewable_life").get(FIELD_VALUE);
        String kdc_renew_lifetime = configMap.get("kdc_renew_lifetime").get(FIELD_VALUE);
        //  build the content
        Preconditions.checkArgument(default_realm != null, "default_realm value is null");
        // Each failed check throws IllegalArgumentException with the named setting in its message.
        Preconditions.checkArgument(kdc_timeout != null, "kdc_timeout value is null");
        Preconditions.checkArgument(realms_kdc != null, "realms.kdc value is null");
        Preconditions.checkArgument(logging_kdc != null, "logging.kdc is null");
        Preconditions.checkArgument(logging_admin_server != null,
            "logging.admin_server value is null");
        Preconditions.checkArgument(logging_default != null, "logging.default value is null");
        Preconditions.checkArgument(use_dns_lookup != null, "use_dns_lookup value is null");
        Preconditions.checkArgument(udp_preference_limit != null,
            "udp_preference_limit value is null");
        Preconditions.checkArgument(max_retries != null, "max_retries value is null");
        Preconditions.checkArgument(realms_admin_server != null,
            "realms.admin_server value is null");
        Preconditions.checkArgument(realms_kpasswd_server != null,
            "realms.kpasswd_server value is null");
        StringBuilder strBuilder = new StringBuilder();
        // The kdcdefaults section is written only when kdc_ports has a value; without it the text
        // starts with a blank line and [libdefaults].
        if (kdc_ports != null) {
            strBuilder.append("[kdcdefaults]\n");
            strBuilder.append("kdc_ports = ");
            strBuilder.append(kdc_ports.trim() + "\n");
        }
        strBuilder.append("\n[libdefaults]\n");
        strBuilder.append("default_realm = ");
        strBuilder.append(default_realm.trim() + "\n");
        strBuilder.append("kdc_timeout = ");
        strBuilder.append(kdc_timeout.trim() + "\n");
        strBuilder.append("use_dns_lookup = ");
        strBuilder.append(use_dns_lookup.trim() + "\n");
        strBuilder.append("udp_preference_limit = ");
        strBuilder.append(udp_preference_limit.trim() + "\n");
        strBuilder.append("max_retries = ");
        strBuilder.append(max_retries.trim() + "\n");
        strBuilder.append("dns_lookup_kdc = ");
        strBuilder.append(dns_lookup_kdc.trim() + "\n");
        strBuilder.append("dns_lookup_realm = ");
        strBuilder.append(dns_lookup_realm.trim() + "\n");
        strBuilder.append("renewable = ");
        strBuilder.append(kdc_renewable.trim() + "\n");
        strBuilder.append("forwardable = ");
        strBuilder.append(kdc_forwardable.trim() + "\n");
        // Lifetimes are written with a minutes suffix
        strBuilder.append("renew_lifetime = ") ;
        // With kdc_renew_lifetime "600" this writes "renew_lifetime = 600m".
        strBuilder.append(kdc_renew_lifetime.trim() + "m\n");
        strBuilder.append("max_renewable_life = ");
        strBuilder.append(kdc_max_renewable_life.trim() + "m\n");
        
        strBuilder.append("\n[realms]\n");
        // Opens the realm block named by the trimmed default realm, for example "HADOOP.COM = {".
        strBuilder.append(default_realm.trim() + " = {\n");
        // Each comma-separated server gets its own line, so "k1, k2" yields two "kdc = ..." lines.
        setBasedOnNoOfKrbservers(strBuilder, realms_kdc, "kdc");
        setBasedOnNoOfKrbservers(strBuilder, realms_admin_server, "admin_server");
        setBasedOnNoOfKrbservers(strBuilder, realms_kpasswd_server, "kpasswd_server");
        // The ticket settings from libdefaults are repeated inside the realm block with the same
        // values and minute suffix.
        strBuilder.append("renewable = ");
        strBuilder.append(kdc_renewable.trim() + "\n");
        strBuilder.append("forwardable = ");
        strBuilder.append(kdc_forwardable.trim() + "\n");
        strBuilder.append("renew_lifetime = ");
        strBuilder.append(kdc_renew_lifetime.trim() + "m\n");
        strBuilder.append("max_renewable_life = ");
        strBuilder.append(kdc_max_renewable_life.trim() + "m\n");
        strBuilder.append("}\n");
        //Format for peer_realm and peer_kdc_server realms.
        if (StringUtils.isNotEmpty(peer_realm) && StringUtils.isNotEmpty(peer_kdc_server)) {
            strBuilder.append(peer_realm.trim() + " = {\n");
            setBasedOnNoOfKrbservers(strBuilder, peer_kdc_server, "kdc");
            strBuilder.append("}\n");
        }
        strBuilder.append("\n[domain_realm]\n");
        // Maps the lowercased, trimmed realm as a domain to the realm: default_realm "HADOOP.COM"
        // gives ".hadoop.com = HADOOP.COM", with the right side appended untrimmed.
        strBuilder.append(".").append(StringUtils.trim(StringUtils.lowerCase(default_realm)))
            .append(" = ").append(default_realm).append("\n");
        if (StringUtils.isNotEmpty(peer_realm)) {
            strBuilder.append(".").append(StringUtils.trim(StringUtils.lowerCase(peer_realm)))
            .append(" = ").append(peer_realm).append("\n");
        }
        strBuilder.append("\n[logging]\n");
        strBuilder.append("kdc = ");
        strBuilder.append(logging_kdc.trim() + "\n");
        strBuilder.append("admin_server = ");
        strBuilder.append(logging_admin_server.trim() + "\n");
        strBuilder.append("default = ");
        strBuilder.append(logging_default.trim() + "\n");
        return strBuilder.toString();
    }

    /**
     * Writes one "prevString = item" line per comma-separated item, each trimmed; a null list
     * writes nothing. For "a,,b" with "kdc", split keeps the empty middle item, so a "kdc = " line
     * with no value is written between the two others.
     */
    private void setBasedOnNoOfKrbservers(final StringBuilder strBuilder,
            final String splitString, final String prevString) {
        if (null != splitString) {
            String[] splits = splitString.split(",");
            for (String split : splits) {
                strBuilder.append(prevString);
                strBuilder.append(" = ");
                strBuilder.append(split.trim() + "\n");
            }
        }
    }

    /**
     * This configurer takes no arguments.
     */
    @Override
    public void setArgs(Map<String, Writable> args) {
        //do nothing
    }
}
