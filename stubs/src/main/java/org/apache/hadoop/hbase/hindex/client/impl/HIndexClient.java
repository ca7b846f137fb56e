package org.apache.hadoop.hbase.hindex.client.impl;

import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;

/**
 * Stand-in for the vendor HBase secondary index's client factory (not on Maven Central).
 */
public final class HIndexClient {
    private HIndexClient() {
    }

    public static HIndexAdmin newHIndexAdmin(Admin admin) {
        return new HIndexAdmin(admin);
    }
}
