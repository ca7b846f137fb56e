package com.huawei.hadoop.adapter.sso;

import org.apache.hadoop.security.ssl.FileBasedKeyStoresFactory;

/**
 * Key and trust stores for the HTTPS client of JmxAuthFilter. It reads the ssl.client.* keys of
 * the configuration it is given; without a truststore location the JVM's default trust store is
 * used.
 */
public class KeyStoresFactoryImpl extends FileBasedKeyStoresFactory {
}
