/*
 * Keeps colocation groups in ZooKeeper. Each group is a persistent znode under the root path
 * returned by ZKUtil.createRootZNodes, with one child znode per locator. A locator znode's data
 * holds a version header and the transfer addresses of the datanodes chosen for it. To create a
 * group, datanodes are picked for each locator and then the group and all its locator znodes are
 * written in a single multi call, so either all of them are created or none are. The read methods
 * parse the locator data back into address lists. Every public operation first calls
 * connectZKClient, which opens a session when zkClient is null; close sets zkClient to null, so
 * the next call reconnects.
 */
package com.huawei.hadoop.oi.colocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZKColocationMetaStore {

  private static final Log LOG = LogFactory
      .getLog(ZKColocationMetaStore.class);

  /**
   * Null until connectZKClient runs and again after close or after a failed connect; each public
   * method reconnects on demand through connectZKClient.
   */
  private ZooKeeper zkClient;

  /**
   * Full root path ending in colocationDetails; every group lives at parentzNode + "/" + groupId
   * and its locators one level below.
   */
  private final String parentzNode;

  private final String zkHostPort;

  /**
   * In milliseconds; also passed to waitForConnection, which waits twice this long for the session
   * to connect.
   */
  private final int zkSessionTimeout;



  public ZKColocationMetaStore(Configuration conf) throws IOException {
        this.zkHostPort = conf.get(
            "oi.dfs.colocation.zookeeper.quorum");

        if (StringUtils.isBlank(this.zkHostPort)) {
             throw new IOException(
		 "ZooKeeper quorum connect string is missing, please configure it!");
        }

        int sessionTimeout = conf.getInt(
                           "oi.dfs.colocation.zookeeper.session-timeout.ms",
                           ColocationConstants.ZK_SESSION_TIMEOUT_DEFAULT);

        // Values below 5 fall back to the default, e.g. a configured 3 becomes
        // ColocationConstants.ZK_SESSION_TIMEOUT_DEFAULT.
        if (sessionTimeout < 5) {
          sessionTimeout = ColocationConstants.ZK_SESSION_TIMEOUT_DEFAULT;
        }
        this.zkSessionTimeout = sessionTimeout;
        LOG.debug("Set "+"oi.dfs.colocation.zookeeper.session-timeout.ms" + " to "
            + this.zkSessionTimeout);

        String parentzNodeValue = conf.get(
                                    "oi.dfs.colocation.zookeeper.parent-znode",
                                    "/hadoop");

        // Must run before createRootZNodes, which issues its creates through zkClient.
        connectZKClient();

        // With the default "/hadoop" this becomes "/hadoop/colocationDetails".
        this.parentzNode = ZKUtil.createRootZNodes(zkClient, parentzNodeValue);
  }



  public void close() throws IOException {
    try {
      if (null != zkClient) {
        this.zkClient.close();
      }
    } catch (InterruptedException e) {
      LOG.error("Exception when closing ZK client",e);
      throw new IOException("Exception when closing ZK client",e);
    } finally {
      // Cleared even when close is interrupted, so the next connectZKClient builds a fresh session
      // instead of reusing a half-closed one.
      this.zkClient = null;
    }
  }


  /**
   * Returns locator id to chosen DatanodeInfo list. Every locator must be non-blank and must get
   * defaultReplication non-decommissioned datanodes, otherwise an exception is thrown before
   * anything is written to ZooKeeper.
   */
  public Map<String, List<DatanodeInfo>> createColocationGroup(String groupId,
          Set<String> locators, short defaultReplication, DatanodeInfo[] datanodes)
                  throws IOException {

        Map<String, List<DatanodeInfo>> group = new HashMap<String, List<DatanodeInfo>>(16);
        //Map<locator, dns>
        Map<String, List<String>> onGoingGroupInfo =
                new HashMap<String, List<String>>(16);

        List<Op> opList = new ArrayList<Op>(10);

        StringBuilder zPath = new StringBuilder();
        zPath.append(this.parentzNode);
        zPath.append("/");
        zPath.append(groupId);
        String zGrpPath = zPath.toString();

        // Create Group
        StringBuilder zVersion = new StringBuilder();
        // Group znode data is "ColocationMetadataFormatVersion 1"; locator znodes begin with the
        // same header.
        zVersion.append("ColocationMetadataFormatVersion");
        zVersion.append(" ");
        zVersion.append("1");

        // Only queued here; nothing reaches ZooKeeper until the multi below, and the group create
        // must come first because the locator znodes are its children.
        opList.add(Op.create(zGrpPath, zVersion.toString().getBytes(
            Charsets.UTF_8), ColocationConstants.ZK_ACL_DEFAULT, CreateMode.PERSISTENT));

        for (String lid : locators) {
             // Unchecked exception. Since it is thrown before the multi, a blank locator leaves no
             // partial group behind.
             if (StringUtils.isBlank(lid)) {
                 throw new HadoopIllegalArgumentException(
                     "locatorId cannot be null or empty to create group");
             }


             // Also records the choice into group and onGoingGroupInfo as a side effect.
             List<String> locatorVsDns = chooseLocatorDatanodes(lid, datanodes,
               defaultReplication, group, onGoingGroupInfo);

             String locatorData = formatLocatorData(locatorVsDns);


             StringBuilder zLocatorPath = new StringBuilder(zGrpPath);
             zLocatorPath.append("/");
             zLocatorPath.append(lid);
             String zkLocPath = zLocatorPath.toString();

             opList.add(Op.create(zkLocPath, locatorData.getBytes(Charsets.UTF_8),
                 ColocationConstants.ZK_ACL_DEFAULT, CreateMode.PERSISTENT));

        }


        try {
              connectZKClient();
              // The multi is atomic: if the group znode already exists, its create fails with
              // NodeExistsException and none of the locator creates are applied.
              this.zkClient.multi(opList);
          } catch (KeeperException.NodeExistsException e) {
            LOG.error("Colocation Group with groupId '" + groupId
                + "' already present",e);
            throw new IOException("Colocation Group with groupId '" + groupId
                + "' already present",e);

          } catch (KeeperException e) {
             LOG.error("Exception when performing zookeeper operation!",e);
             throw new IOException("Exception when performing zookeeper operation!",e);
          } catch (InterruptedException e) {
             LOG.error("Exception when performing zookeeper operation!",e);
             throw new IOException("Exception when performing zookeeper operation!",e);
          }

        // With an empty locator set, only the group znode is created and the returned map is
        // empty.
        return group;
  }



  /**
   * Deletes are queued deepest first (each locator's children, then the locator, then the group)
   * because ZooKeeper refuses to delete a znode that still has children. Version -1 matches any
   * version. All deletes run in one atomic multi.
   */
  public void deleteColocationGroup(String groupId) throws IOException {
        StringBuilder zGrpPath = new StringBuilder();
        zGrpPath.append(this.parentzNode);
        zGrpPath.append("/");
        zGrpPath.append(groupId);

        connectZKClient();
        try {

             // Calls ZooKeeper directly rather than the private getChildren, so a missing group
             // raises NoNodeException and is reported as "No group exists".
             List<String> locators = this.zkClient.getChildren(zGrpPath.toString(), false);

             List<Op> opList = new ArrayList<Op>(10);

             for (String lid : locators) {

                   StringBuilder zLeafPath = new StringBuilder(zGrpPath);
                   zLeafPath.append("/");
                   zLeafPath.append(lid);

                   String zkLocatorPath = zLeafPath.toString();

                   // The private helper yields an empty list if the locator has no children or has
                   // vanished.
                   List<String> filesets = getChildren(zkLocatorPath);

                   for (String eachset : filesets) {
                        StringBuilder zFilePath = new StringBuilder(zkLocatorPath);
                        zFilePath.append("/");
                        zFilePath.append(eachset);
                        opList.add(Op.delete(zFilePath.toString(), -1));
                   }

                 opList.add(Op.delete(zkLocatorPath, -1));
            }

             opList.add(Op.delete(zGrpPath.toString(), -1));

             // No-op when the session opened above is still present.
             connectZKClient();
             this.zkClient.multi(opList);
         } catch (KeeperException.NoNodeException e) {
            LOG.error(
                "Exception when performing zookeeper operation. No group exists with groupId : "
                + groupId,e);
            throw new IOException("No group exists with groupId : "
                + groupId);
         } catch (KeeperException e) {
            LOG.error("Exception when performing zookeeper operation!",e);
            throw new IOException("Exception when performing zookeeper operation!",e);
          } catch (InterruptedException e) {
            LOG.error("Exception when performing zookeeper operation!",e);
            throw new IOException("Exception when performing zookeeper operation!",e);
         }


  }

  /**
   * Returns group id to the group znode's creation time (Stat ctime, milliseconds since the
   * epoch).
   */
  public Map<String, Long> getAllLocatorGroups() throws IOException {
        Map<String, Long> groupsList = new HashMap<String, Long>(16);

        try {
          connectZKClient();

          List<String> grps = this.zkClient.getChildren(this.parentzNode, false);

          for (String grpId : grps) {
                StringBuilder zGrpPath = new StringBuilder();
                zGrpPath.append(this.parentzNode);
                zGrpPath.append("/");
                zGrpPath.append(grpId);

                 Stat grpStat = this.zkClient.exists(zGrpPath.toString(), false);


                // A group deleted between listing and exists returns a null Stat and is left out
                // of the result.
                if (grpStat != null) {
                    long ctime = grpStat.getCtime();
                    groupsList.put(grpId, ctime);
                }
           }
        } catch (InterruptedException e) {
              LOG.error("Exception while getting the all the colocator groups!",e);
              throw new IOException(
            		  "Exception while getting the all the colocator groups!",e);
        } catch (KeeperException e) {
            LOG.error("Exception while getting the all the colocator groups!",e);
            throw new IOException(
            		"Exception while getting the all the colocator groups!",e);
        }

        return groupsList;
  }

  /**
   * Names only. A missing root znode surfaces as an IOException.
   */
  public List<String> getAllGroups() throws IOException {

        StringBuilder zColocPath = new StringBuilder();
        zColocPath.append(this.parentzNode);

        try {
             connectZKClient();
             return this.zkClient.getChildren(zColocPath.toString(), false);
        } catch (InterruptedException e) {
            LOG.error("Exception while getting the all the colocator groups!",e);
            throw new IOException(
            		"Exception while getting the all the colocator groups!",e);
        } catch (KeeperException e) {
            LOG.error("Exception while getting the all the colocator groups!",e);
            throw new IOException(
            		"Exception while getting the all the colocator groups!",e);
        }
  }

  /**
   * Returns locator id to its datanode addresses. A missing group yields an empty map because the
   * private getChildren swallows NoNodeException, but a locator removed after listing makes
   * getData fail and raises IOException.
   */
  public Map<String, List<String>> getGroupInfo(String groupId)
        throws IOException {
        StringBuilder zGrpPath = new StringBuilder();
        zGrpPath.append(this.parentzNode);
        zGrpPath.append("/");
        zGrpPath.append(groupId);

        String grpPath = zGrpPath.toString();
        Map<String, List<String>> table = new HashMap<String, List<String>>(16);

        try {
                connectZKClient();
                List<String> locators = getChildren(grpPath);
                for (String lid : locators) {
                    StringBuilder zkLoactorPath = new StringBuilder();
                    zkLoactorPath.append(grpPath);
                    zkLoactorPath.append("/");
                    zkLoactorPath.append(lid);
                    List<String> locatorVsDn = getLocatorDatanodes(zkLoactorPath);
                    table.put(lid, locatorVsDn);
                }
        } catch (InterruptedException e) {
            LOG.error("Exception while getting the all the colocator groups!",e);
            throw new IOException(
            		"Exception while getting the all the colocator groups!",e);
        } catch (KeeperException e) {
              LOG.error("Exception while getting the all the colocator groups!",e);
              throw new IOException(
            		  "Exception while getting the all the colocator groups!",e);
        }
        return table;
  }

  /**
   * Returns an empty list, not an error, for an unknown group.
   */
  public List<String> getGroupLocator(String groupId) throws IOException {
        StringBuilder zGrpPath = new StringBuilder();
        zGrpPath.append(this.parentzNode);
        zGrpPath.append("/");
        zGrpPath.append(groupId);
        String grpPath = zGrpPath.toString();

        try {
           connectZKClient();
           return getChildren(grpPath);
        } catch (InterruptedException e) {
            LOG.error("Exception while getting the all the colocator groups!",e);
            throw new IOException(
            		"Exception while getting the all the colocator groups!",e);
        } catch (KeeperException e) {
             LOG.error("Exception while getting the all the colocator groups!",e);
             throw new IOException(
            		 "Exception while getting the all the colocator groups!",e);
        }

  }

  /**
   * Fails with IOException when the locator znode does not exist, since getData raises
   * NoNodeException.
   */
  public List<String> getNodesForLocator(String groupId, String locatorId)
        throws IOException {

        StringBuilder zkLoactorPath = new StringBuilder();
        zkLoactorPath.append(this.parentzNode);
        zkLoactorPath.append("/");
        zkLoactorPath.append(groupId);
        zkLoactorPath.append("/");
        zkLoactorPath.append(locatorId);

        try {
             connectZKClient();
             return getLocatorDatanodes(zkLoactorPath);
        } catch (InterruptedException e) {
              LOG.error("Exception while getting the colocator details!",e);
              throw new IOException("Exception while getting the colocator details!",e);
        } catch (KeeperException e) {
               LOG.error("Exception while getting the colocator details!",e);
               throw new IOException("Exception while getting the colocator details!",e);
        }
  }

  /**
   * The ZooKeeper constructor only starts connecting; waitForConnection blocks until the watcher
   * sees SyncConnected or twice the session timeout passes. On failure closeQuietly resets
   * zkClient to null, so the next call retries from scratch.
   */
  private void connectZKClient() throws IOException {
            if (null == this.zkClient) {
                ZooKeeperWatcher watcher = new ZooKeeperWatcher();
                this.zkClient = new ZooKeeper(zkHostPort, zkSessionTimeout, watcher);
                try {
                    watcher.waitForConnection(zkSessionTimeout);
                } catch (InterruptedException e) {
                   LOG.error("Exception when connecting to zookeeper",e);
                   closeQuietly();
                   throw new IOException("Exception when connecting to zookeeper",e);
                } catch (KeeperException e) {
                    LOG.error("Exception when connecting to zookeeper",e);
                    closeQuietly();
                    throw new IOException("Exception when connecting to zookeeper",e);
                }
            }

  }

  /**
   * Used only on connect failure, where the original exception matters more than a close error.
   */
  private void closeQuietly() {
    try {
      close();
    } catch (IOException e) {
      LOG.warn("Exception when closing ZK client", e);
    }
  }

  /**
   * Example: data "ColocationMetadataFormatVersion 1\nDA Details: \tdn1, dn2" splits on newline
   * into the header and "DA Details: \tdn1, dn2". Splitting that on tab gives ["DA Details: ",
   * "dn1, dn2"], and splitting on ", " gives [dn1, dn2]. With no tab, as formatLocatorData writes
   * for an empty list, dns has one element and an empty list comes back. The non-empty result is a
   * fixed-size list.
   */
  private List<String> getLocatorDatanodes(StringBuilder zkLocatorPath)
      throws KeeperException, InterruptedException {
      byte[] data = this.zkClient.getData(zkLocatorPath.toString(), false, null);
      String daDetails = new String(data, Charsets.UTF_8);
      String[] daDetailsStr = StringUtils.splitByWholeSeparator(daDetails, "\n");

      String[] dns = StringUtils.splitByWholeSeparator(daDetailsStr[1], "\t");

      if (dns.length > 1) {
           daDetailsStr = StringUtils.splitByWholeSeparator(dns[1], ", ");
           return Arrays.asList(daDetailsStr);
      } else {
          return new ArrayList<String>(8);
      }
  }

  /**
   * Checks the input count against the replication factor first, then orders candidates by
   * DataNodeComparator using existing and in-progress placements. It takes the first
   * defaultReplication non-decommissioned nodes and checks the chosen count again. Example:
   * replication 3, four datanodes, two decommissioned gives two choices and an IOException.
   */
  private List<String> chooseLocatorDatanodes(String lid, DatanodeInfo[] dns,
      int defaultReplication, Map<String, List<DatanodeInfo>> group,
      Map<String, List<String>> onGoingGroupInfo) throws IOException {

     int replicaSize = dns.length;
     validateReplicationFactor(dns, defaultReplication, replicaSize);

           List<String> locatorVsDnNames = new ArrayList<String>(defaultReplication);
           List<DatanodeInfo> locatorVsDnInfo = new ArrayList<DatanodeInfo>(defaultReplication);

           // Re-reads every group from ZooKeeper on each locator, so the cost grows with the
           // number of groups.
           Map<String, Set<String>> nodeToLocatorsMap = getNodeToLocatorMap();
           filterNodeToLocator(nodeToLocatorsMap, onGoingGroupInfo);

           // Arrays.asList is backed by the array, so the sort reorders the caller's datanodes
           // array in place.
           List<DatanodeInfo> liveNodes = Arrays.asList(dns);

           Collections.sort(liveNodes, new DataNodeComparator(nodeToLocatorsMap));

            for (DatanodeInfo eachDn : liveNodes) {
                   if (eachDn.isDecommissioned() || eachDn.isDecommissionInProgress()) {
                        LOG.info("Skipping decommissioned datanode :" + eachDn);
                        continue;
                   }
                   // Checked after the decommission filter, so skipped nodes never count toward
                   // the replica total.
                   if (locatorVsDnNames.size() >= defaultReplication) {
                        break;
                   }
                   locatorVsDnNames.add(eachDn.getXferAddrWithHostname());
                   locatorVsDnInfo.add(eachDn);
            }
            // The error message still reports dns.length, the count of all datanodes passed in,
            // not the number chosen.
            replicaSize = locatorVsDnInfo.size();
            validateReplicationFactor(dns, defaultReplication, replicaSize);

            group.put(lid, locatorVsDnInfo);
            onGoingGroupInfo.put(lid, locatorVsDnNames);
            return locatorVsDnNames;
  }

  private void validateReplicationFactor(DatanodeInfo[] dns,
      int defaultReplication, int replicaSize) throws IOException {
      if (replicaSize < defaultReplication) {
           String errMsg = "Insufficient number of datanodes for creating the datanodes. "
           + "Default replication factor : "
           + defaultReplication
           + ". Only "
           + dns.length
           + " datanode(s) are LIVE";
           LOG.error(errMsg);
           throw new IOException(errMsg);
      }
  }

  /**
   * Writes the layout that getLocatorDatanodes parses. The tab and address list are appended only
   * when the list is non-empty, so an empty list ends at "DA Details: ".
   */
  private String formatLocatorData(List<String> locatorVsDns) {
     StringBuilder locatorData = new StringBuilder(
                                "ColocationMetadataFormatVersion");
     locatorData.append(" ");
     locatorData.append("1");
     locatorData.append("\n");
     locatorData.append("DA Details");
     locatorData.append(": ");
     if (locatorVsDns.size() > 0) {
           locatorData.append("\t");
           String dns = StringUtils.join(locatorVsDns, ", ");
           locatorData.append(dns);
      }
     return locatorData.toString();
 }

  /**
   * Turns a missing znode into an empty list so that concurrent deletes do not fail reads; other
   * KeeperExceptions still propagate.
   */
  private List<String> getChildren(String grp)
      throws KeeperException, InterruptedException {
      List<String> children = new ArrayList<String>(10);
      try {
                children = this.zkClient.getChildren(grp, false);
      } catch (KeeperException.NoNodeException e) {
            // Ignore as considering simulataneous ops
            LOG.debug("Ignore NoNodeException as considering simulataneous ops",e);
      }
      return children;
  }

  /**
   * Keys are datanode addresses and values are locator ids from all groups. Identical locator ids
   * in different groups collapse into one set entry.
   */
  private Map<String, Set<String>> getNodeToLocatorMap()
      throws IOException {

      Map<String, Set<String>> nodeToLocatorMap = new HashMap<String, Set<String>>(16);
      List<String> groups = getAllGroups();

      for (String groupId : groups) {
            Map<String, List<String>> groupInfo = getGroupInfo(groupId);
            filterNodeToLocator(nodeToLocatorMap, groupInfo);
      }

      return nodeToLocatorMap;
  }

  /**
   * Inverts locator-to-addresses into address-to-locators, adding to existing sets so it can be
   * applied repeatedly to build one combined map.
   */
  private void filterNodeToLocator(
      Map<String, Set<String>> nodeToLocatorMap,
      Map<String, List<String>> groupInfo) {
        for (Map.Entry<String, List<String>> eachEntry : groupInfo.entrySet()) {
        String lid = eachEntry.getKey();

        for (String eachDN : eachEntry.getValue()) {
              Set<String> locList = nodeToLocatorMap.get(eachDN);
              if (locList == null) {
                    locList = new HashSet<String>(16);
                    nodeToLocatorMap.put(eachDN, locList);
              }
              locList.add(lid);
           }
        }
  }
}
