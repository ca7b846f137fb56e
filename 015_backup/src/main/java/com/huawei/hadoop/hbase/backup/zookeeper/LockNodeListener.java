/*
 * Reports task exit to BackupAdmin when the backup lock znode is deleted and ignores other
 * deletions; the constructor takes a BackupZooKeeperWatcher, so the cast in nodeDeleted holds.
 */
package com.huawei.hadoop.hbase.backup.zookeeper;

import com.huawei.hadoop.hbase.backup.client.BackupAdmin;

import org.apache.hadoop.hbase.zookeeper.ZKListener;

public class LockNodeListener extends ZKListener {

    private BackupAdmin backupAdmin;

    public LockNodeListener(BackupZooKeeperWatcher watcher, BackupAdmin admin) {
        super(watcher);
        backupAdmin = admin;
    }

    @Override
    public void nodeDeleted(String path) {
        if(path.equals(((BackupZooKeeperWatcher)watcher).getLock())) {
            backupAdmin.setTaskExit();
        }
    }
}
