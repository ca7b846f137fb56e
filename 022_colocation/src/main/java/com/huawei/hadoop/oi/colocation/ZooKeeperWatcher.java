/*
 * Watcher whose job is to release a latch once the session reaches SyncConnected, so
 * connectZKClient can block until the client is usable. Node events and other state changes are
 * only logged.
 */
package com.huawei.hadoop.oi.colocation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * Zookeeper watcher that waits until it receives a signal that the connected
 * state has been achieved.
 *
 */
public class ZooKeeperWatcher implements Watcher {

    private static final Log LOG = LogFactory.getLog(ZooKeeperWatcher.class);

    /**
     * Count of one. Later reconnections count it down again, which has no effect on a latch
     * already at zero.
     */
    final CountDownLatch clientConnectLatch = new CountDownLatch(1);

    ZooKeeperWatcher() {}

    @Override
    public void process(WatchedEvent event) {
        //Handle only connection state notifications
        if (event.getType() != Watcher.Event.EventType.None) {
            LOG.debug("Recieved event: " + event.getType() + ", path: "
                            + event.getPath() + " from ZooKeeper server");
            return;
        }

        LOG.debug("Recieved event.getState() from ZooKeeper server");
        switch (event.getState()) {
            case SyncConnected:
                clientConnectLatch.countDown();
                break;
            // Leaves the latch untouched; the client library keeps trying to reconnect by itself.
            case Disconnected:
                // Indicates a temporary disconnection, ZooKeeper will retry
                LOG.error("Ignoring Disconnected event from ZooKeeper server");
                break;
            // Only logged; nothing here creates a new session after expiry.
            case Expired:
                LOG.error("ZooKeeper client connection to the ZooKeeper server has expired!");
                break;
            default:
                break;
        }
    }

    /**
     * Waits twice the given timeout, e.g. 30000 ms waits up to 60000 ms. On timeout a
     * CONNECTIONLOSS KeeperException is thrown.
     */
    public void waitForConnection(long connectionTimeout) throws InterruptedException, KeeperException {
        //Wait for client to connect to zookeeper
        if (!clientConnectLatch.await(connectionTimeout*2, TimeUnit.MILLISECONDS)) {
            throw KeeperException.create(KeeperException.Code.CONNECTIONLOSS);
        }
    }
}
