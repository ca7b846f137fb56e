/*
 * Command-line tool that copies the data of one ZooKeeper znode into a local file. It takes the
 * connection string, the znode path and the target file path. It opens a Curator client, reads the
 * node's data and closes the client, then writes the bytes through CommonUtils.writeFile. A
 * missing node, a read error or a failed write ends the process with exit code 1.
 */
package com.huawei.hadoop.adapter.zkfile;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.hadoop.io.IOUtils;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class to download specified file from zookeeper.
 */
public class DownloadFileFromZookeeper {
    private static final Logger LOG = LoggerFactory.getLogger(
        DownloadFileFromZookeeper.class);

    public static void main(String[] args) {
        if (args == null || args.length != 3) {
            LOG.error("Error Argument");
            CommonUtils.exitApp(1);
        }
        String zkServers = args[0];
        String znode = args[1];
        String file = args[2];


        // Sessions expire after 30 s and connects time out after 15 s; retries back off
        // exponentially from a 1000 ms base sleep.
        CuratorFramework zkClient = CuratorFrameworkFactory.builder()
            .connectString(zkServers)
            .sessionTimeoutMs(CommonUtils.ZK_SESSION_TIMEOUT_MS)
            .connectionTimeoutMs(CommonUtils.ZK_CONNECT_TIMEOUT_MS)
            .canBeReadOnly(false)
            .retryPolicy(new ExponentialBackoffRetry(1000, Integer.MAX_VALUE))
            .defaultData(null)
            .build();
        zkClient.start();

        byte[] value = null;
        try {
            Stat stat = zkClient.checkExists().forPath(znode);
            if (stat == null) {
                LOG.error("ZNode doesn't exist: {}", znode);
            }

            // For an absent node this throws, and value stays null.
            value = zkClient.getData().forPath(znode);
        } catch (Exception e) {
            LOG.error("Error: ", e);
        } finally {
            // The client is closed before the local write, so the ZooKeeper session is not held
            // during file I/O.
            IOUtils.closeStream(zkClient);
        }

        // The short-circuit skips the write when nothing was read.
        if (value == null || !CommonUtils.writeFile(file, value)) {
            CommonUtils.exitApp(1);
        }
    }
}
