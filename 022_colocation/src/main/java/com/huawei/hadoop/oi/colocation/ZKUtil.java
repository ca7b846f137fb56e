/*
 * Sets up the root znode hierarchy for colocation data. createRootZNodes creates the configured
 * parent path with any missing ancestors, then a colocationDetails child holding "1", and returns
 * that child's path. Path creation uses asynchronous creates: when the parent is missing, the code
 * creates the parent first and then retries. The synchronous wrapper blocks on a latch until the
 * final result arrives and turns a failure code into a KeeperException.
 */
package com.huawei.hadoop.oi.colocation;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;

public class ZKUtil {

    private static final Log LOG = LogFactory.getLog(ZKUtil.class);

    /**
     * Examples: "/hadoop" creates "/hadoop" (empty data) and returns "/hadoop/colocationDetails";
     * "/" skips parent creation because the root always exists and returns "/colocationDetails".
     * An already existing parent is accepted.
     */
    public static String createRootZNodes(ZooKeeper zkClient, String parentzNode)
        throws IOException {

        if (!StringUtils.equals(parentzNode, "/")) {
              try {
                   createFullPathOptimistic(
                              zkClient,
                              parentzNode,
                              "".getBytes(Charsets.UTF_8),
                              ColocationConstants.ZK_ACL_DEFAULT,
                              CreateMode.PERSISTENT);
              } catch (InterruptedException e) {
                    LOG.error("InterruptedException while creating parent znode!",e);
                    throw new IOException("Exception while creating zookeeper znode", e);
              } catch (KeeperException.NodeExistsException e) {
                     LOG.debug(
                          "KeeperException.NodeExistsException while creating parent znode:"
                          + parentzNode
                          + ", ignoring as node exists",
                          e);
              } catch (KeeperException e) {
                    LOG.error("KeeperException while creating parent znode!",e);
                    throw new IOException("Exception while creating zookeeper znode", e);
              }

              parentzNode = new StringBuilder()
                               .append(parentzNode)
                               .append("/")
                               .append("colocationDetails")
                               .toString();
        } else {
             parentzNode = parentzNode + "colocationDetails";
        }

        // Created only when absent, with a concurrent creation by another process tolerated.
        createZNode(zkClient, parentzNode, "1");

        LOG.info("ZooKeeper colocation znode : "
                        + parentzNode
                        + ". Will publish colocation details under this znode hierarchy.");

        return parentzNode;
    }

    /**
     * Checks existence before creating. A NodeExistsException from a creator that won the race
     * between the two calls is ignored, and other failures become IOException.
     */
    private static void createZNode(ZooKeeper zkClient, String zNode, String data)
        throws IOException {

        try {
              if (null == zkClient.exists(zNode, false)) {
                   zkClient.create(
                                zNode,
                                data.getBytes(Charsets.UTF_8),
                                ColocationConstants.ZK_ACL_DEFAULT,
                                CreateMode.PERSISTENT);
              }
        } catch (KeeperException.NodeExistsException e) {
              // Ignore as considering simulataneous ops
              LOG.debug(
                        "Ignoring NodeExistsException while creating parent znode, considering both NN starts simulatenously",
                        e);
        } catch (InterruptedException e) {
             LOG.error("InterruptedException while creating parent znode!",e);
             throw new IOException("Exception while creating zookeeper znode", e);
        } catch (KeeperException e) {
             LOG.error(" KeeperException while creating parent znode!",e);
             throw new IOException("Exception while creating zookeeper znode", e);
        }
    }

    private static void createFullPathOptimistic(final ZooKeeper zkc,
                final String path, final byte[] data, final List<ACL> acl,
                final CreateMode createMode) throws KeeperException, InterruptedException {
        // The callback runs on the ZooKeeper client's event thread, so the latch and AtomicInteger
        // carry its result safely back to this thread. The await has no timeout.
        final CountDownLatch latch = new CountDownLatch(1);

        final AtomicInteger rc = new AtomicInteger(KeeperException.Code.OK.intValue());

        asyncCreateFullPathOptimistic(zkc, path, data, acl, createMode,
                        new AsyncCallback.StringCallback() {

                            @Override
                            public void processResult(int rc2, String path, Object ctx, String name) {
                                rc.set(rc2);
                                latch.countDown();
                            }
                        }, null);
        latch.await();

        // Any non-OK code, including NODEEXISTS for an already existing full path, is rethrown as
        // the matching KeeperException subclass, which lets callers catch NodeExistsException
        // specifically.
        if (rc.get() != KeeperException.Code.OK.intValue()) {
            throw KeeperException.create(KeeperException.Code.get(rc.get()));
        }
    }

    /**
     * Trace for "/a/b/c" with only "/" present: creating c gives NONODE, so "/a/b" is tried, which
     * gives NONODE, so "/a" is created. Then "/a/b" is retried and succeeds, then "/a/b/c" is
     * retried and reaches the caller's callback. Intermediate znodes are persistent with empty
     * data; only the final path uses the given data and mode.
     */
    private static void asyncCreateFullPathOptimistic(final ZooKeeper zk,
            final String originalPath, final byte[] data, final List<ACL> acl,
            final CreateMode createMode, final AsyncCallback.StringCallback callback, final Object ctx) {

            zk.create(originalPath, data, acl, createMode,
                                new AsyncCallback.StringCallback() {

                                    @Override
                                    public void processResult(int rc, String path, Object ctx,
                                            String name) {
                                        // Every outcome other than NONODE, including OK and
                                        // NODEEXISTS, ends the recursion here.
                                        if (rc != KeeperException.Code.NONODE.intValue()) {
                                            callback.processResult(rc, path, ctx, name);
                                        } else {
                                            // File.getParent may use the platform separator, so
                                            // backslashes are turned back into ZooKeeper's forward
                                            // slashes.
                                            final String parent = new File(originalPath)
                                                        .getParent().replace("\\", "/");

                                            asyncCreateFullPathOptimistic(zk, parent, new byte[0],
                                                                acl, CreateMode.PERSISTENT, new AsyncCallback.StringCallback() {

                                                                    @Override
                                                                    public void processResult(int rc,
                                                                            String path, Object ctx, String name) {
                                                                        // A parent that already exists counts as success,
                                                                        // since another client may have created it
                                                                        // concurrently; any other error aborts without
                                                                        // retrying the original path.
                                                                        if (rc != KeeperException.Code.OK.intValue()
                                                                                && rc != KeeperException.Code.NODEEXISTS.intValue()) {
                                                                            callback.processResult(rc,
                                                                                    path, ctx, name);
                                                                        } else {
                                                                            asyncCreateFullPathOptimistic(zk, originalPath,
                                                                                                data, acl, createMode, callback, ctx);
                                                                        }
                                                                    }
                                                                }, ctx);
                                        }
                                    }
                                }, ctx);
    }
}
