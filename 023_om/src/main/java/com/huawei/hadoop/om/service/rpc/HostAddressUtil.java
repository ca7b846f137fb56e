/*
 * Holds one eagerly created instance per class loader that stores this node's IP for the RPC
 * socket factory. The value is null until setNodeIp is called.
 */
package com.huawei.hadoop.om.service.rpc;

/**
 * The utility class for the host address.
 * 
 *
 */
public class HostAddressUtil {
    private static HostAddressUtil instance = new HostAddressUtil();

    private String NodeIp;

    private HostAddressUtil() {

    }

    public static HostAddressUtil getInstance() {
        return instance;
    }

    public void setNodeIp(String nodeIp) {
        this.NodeIp = nodeIp;
    }

    public String getNodeIp() {
        return NodeIp;
    }
}
