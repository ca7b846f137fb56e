/*
 * Command-line tool that stores a local file's content as the data of a ZooKeeper znode. It takes
 * a connection string, a znode path, a file path and a security flag. The file is read through
 * CommonUtils.readFile. If the znode is absent, it is created as a persistent node along with any
 * missing parents, and then its data is overwritten. The process exits with code 1 when the
 * argument count is wrong, the file can't be read or any ZooKeeper step throws.
 */
package com.huawei.hadoop.adapter.zkfile;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.hadoop.io.IOUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class to upload specified file to zookeeper.
 */
public class UploadFileToZookeeper {
    private static final Logger LOG = LoggerFactory.getLogger(
        UploadFileToZookeeper.class);

    public static void main(String[] args) {
        if (args == null || args.length != 4) {
            LOG.error("Error Argument");
            CommonUtils.exitApp(1);
        }
        String zkServers = args[0];
        String znode = args[1];
        String file = args[2];
        String isSecurityStr = args[3];
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
        // "yes", means no ACL is set.
        boolean isSecurity = Boolean.valueOf(isSecurityStr);

        CuratorFramework zkClient = CuratorFrameworkFactory.builder()
            .connectString(zkServers)
            .sessionTimeoutMs(CommonUtils.ZK_SESSION_TIMEOUT_MS)
            .connectionTimeoutMs(CommonUtils.ZK_CONNECT_TIMEOUT_MS)
            .canBeReadOnly(false)
            .retryPolicy(new ExponentialBackoffRetry(1000, Integer.MAX_VALUE))
            .defaultData(null)
            .build();
        zkClient.start();

        // Read file from local disk firstly
        byte[] value = CommonUtils.readFile(file);
        // Null means the path is not a regular file or could not be opened.
        if (value == null) {
            CommonUtils.exitApp(1);
        }

        boolean isSuccess = false;
        try {
            Stat stat = zkClient.checkExists().forPath(znode);
            if (stat == null) {
                if (isSecurity) {
                    // Anyone may read the node, while the creator's authenticated identity gets
                    // all rights, so only that identity can later change it.
                    List<ACL> acls = new ArrayList<ACL>(2);
                    acls.addAll(ZooDefs.Ids.READ_ACL_UNSAFE);
                    acls.addAll(ZooDefs.Ids.CREATOR_ALL_ACL);
                    zkClient.create().creatingParentsIfNeeded()
                        .withMode(CreateMode.PERSISTENT)
                        .withACL(acls)
                        .forPath(znode);
                } else {
                    // With no ACL given, Curator's default ACL provider decides the node's
                    // permissions.
                    zkClient.create().creatingParentsIfNeeded()
                        .withMode(CreateMode.PERSISTENT)
                        .forPath(znode);
                }
            }

            // No version is passed, so this overwrites whatever data is there, whether the node
            // was just created or already existed.
            zkClient.setData().forPath(znode, value);
            isSuccess = true;
        } catch (Exception e) {
            LOG.error("Error: ", e);
        } finally {
            IOUtils.closeStream(zkClient);
        }

        // The flag is set only after setData returns, so a failure in creation or writing lands
        // here.
        if (!isSuccess) {
            CommonUtils.exitApp(1);
        }
    }
}
