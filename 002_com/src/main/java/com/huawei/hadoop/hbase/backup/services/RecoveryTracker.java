/*
 * Keeps one process-wide flag that is true when the "/recovering" ZooKeeper node holds exactly the
 * bytes of "recovering". getInstance builds the single tracker under the write lock; the
 * constructor reads the node and sets a watch, and the tracker is then registered so create,
 * change and delete events reach handleNodeUpdates. That handler rereads the node with a fresh
 * watch and sets the flag under the write lock, while isRecovering reads it under the read lock.
 * ZooKeeper errors go to the given Abortable.
 */
package com.huawei.hadoop.hbase.backup.services;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKListener;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoveryTracker extends ZKListener {
    protected static final String RECOVERING = "recovering";
    protected static final String RECOVERING_NODE = "/recovering";
    private static final Logger LOG = LoggerFactory.getLogger(RecoveryTracker.class);
    /**
     * Shared by every caller, so getRecoveringBytes hands out a clone that cannot alter it.
     */
    private static byte[] recoveringBytes = Bytes.toBytes(RECOVERING);
    private static final ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock();
    private static final Lock WRITE_LOCK = READ_WRITE_LOCK.writeLock();
    private static final Lock READ_LOCK = READ_WRITE_LOCK.readLock();
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built tracker.
     */
    private static volatile RecoveryTracker recoveryTracker = null;
    private final Abortable abortable;
    private boolean isRecovering = false;

    private RecoveryTracker(ZKWatcher watcher, Abortable abortable, Configuration conf) {
        super(watcher);
        this.abortable = abortable;
        watchAndCheckExists();
        LOG.debug("RecoveryTracker started with active state = {} ", this.isRecovering);
    }

    /**
     * Only the first call's arguments build the tracker; later calls return that instance whatever
     * they pass.
     */
    public static RecoveryTracker getInstance(ZKWatcher watcher, Abortable abortable, Configuration conf) {
        if (recoveryTracker == null) {
            WRITE_LOCK.lock();
            try {
                if (recoveryTracker == null) {
                    recoveryTracker = new RecoveryTracker(watcher, abortable, conf);
                    watcher.registerListener(recoveryTracker);
                }
            } finally {
                WRITE_LOCK.unlock();
            }
        }
        return recoveryTracker;
    }

    private void watchAndCheckExists() {
        try {
            // Sets a watch even when the node is absent, so a later creation fires nodeCreated; if
            // absent, the flag keeps its value.
            if (ZKUtil.watchAndCheckExists(watcher, RECOVERING_NODE)) {
                byte[] data = ZKUtil.getDataAndWatch(watcher, RECOVERING_NODE);
                if (data != null) {
                    // Needs an exact byte match: data "recovering2" or empty data gives false.
                    isRecovering = 0 == (Bytes.compareTo(getRecoveringBytes(), data));
                } else {
                    LOG.debug("Try watchAndCheckExists again because there is no data from {}", RECOVERING_NODE);
                    // Null data here means the node vanished after the exists check, so this
                    // recurses to check existence and watch again.
                    watchAndCheckExists();
                }
            }
        } catch (KeeperException e) {
            abortable.abort("Unexpected exception during watchAndCheckExists, aborting", e);
        }
    }

    public void stop() {
    }

    @Override
    public void nodeDataChanged(String path) {
        handleNodeUpdates(path);
    }

    @Override
    public void nodeCreated(String path) {
        handleNodeUpdates(path);
    }

    @Override
    public void nodeDeleted(String path) {
        handleNodeUpdates(path);
    }

    private void handleNodeUpdates(String path) {
        // Prefix test, so "/recovering/x" or "/recoveringX" also triggers a reread of
        // "/recovering" itself.
        if (!path.startsWith(RECOVERING_NODE)) {
            return;
        }
        try {
            byte[] currData = ZKUtil.getDataAndWatch(watcher, RECOVERING_NODE);
            WRITE_LOCK.lock();
            try {
                // Null means the node was deleted; the exists watch is set again so a recreation
                // is seen, and the reentrant lock allows that call while held.
                if (currData == null) {
                    isRecovering = false;
                    watchAndCheckExists();
                    return;
                }
                if (Bytes.compareTo(currData, getRecoveringBytes()) == 0) {
                    isRecovering = true;
                } else {
                    isRecovering = false;
                }
            } finally {
                WRITE_LOCK.unlock();
            }
        } catch (KeeperException e) {
            abortable.abort("Unexpected exception during initialization, aborting", e);
        } finally {
            // In finally, so it logs even after an abort or an early return.
            LOG.info("{} node changes. and isRecovering is {}", path, isRecovering);
        }
    }

    public boolean isRecovering() {
        READ_LOCK.lock();
        try {
            return isRecovering;
        } finally {
            READ_LOCK.unlock();
        }
    }

    public static byte[] getRecoveringBytes() {
        return recoveringBytes.clone();
    }

}
