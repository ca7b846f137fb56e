/*
 * Switches a recovery block on or off by creating or deleting the RecoveryTracker.RECOVERING_NODE
 * znode. Each call opens its own ZooKeeper connection and closes it before returning, and
 * ZooKeeper errors come back as IOException.
 */
package com.huawei.hadoop.hbase.backup.services;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.zookeeper.KeeperException;

/**
 * Blocks and unblocks requests during a recovery by writing and clearing the znode that
 * RecoveryTracker watches.
 */
public class RecoverySwitch {
    private final Configuration conf;

    public RecoverySwitch(Configuration conf) {
        this.conf = conf;
    }

    public void blockRequests() throws IOException {
        try (ZKWatcher zkw = new ZKWatcher(conf, "RecoverySwitch", null)) {
            // createSetData creates the node, or overwrites its data when it already exists, so
            // blocking twice does no harm.
            ZKUtil.createSetData(zkw, RecoveryTracker.RECOVERING_NODE, RecoveryTracker.getRecoveringBytes());
        } catch (KeeperException e) {
            throw new IOException("Failed to block requests.", e);
        }
    }

    public void unblockRequests() throws IOException {
        try (ZKWatcher zkw = new ZKWatcher(conf, "RecoverySwitch", null)) {
            // Deleting a node that is already gone does not fail, so unblocking more than once is
            // harmless.
            ZKUtil.deleteNodeFailSilent(zkw, RecoveryTracker.RECOVERING_NODE);
        } catch (KeeperException e) {
            throw new IOException("Failed to unblock requests.", e);
        }
    }
}
