/*
 * Checks whether this host's HBase master or region server role is serving requests, as chosen by
 * the second argument, and returns 0, 1 or 3. For a master, it reads the active master address
 * from ZooKeeper and probes meta through the admin only if this host is the active master. For a
 * region server, it first scans any meta replica hosted here, then scans the key range of one
 * random online user region on this server. Host, ports and configuration live in static fields
 * set by run, so run must execute before any check method. Timeouts and refused connections count
 * as not available, while other failures are unknown.
 */
package com.huawei.hadoop.hbase.tools.health;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.NotAllMetaRegionsOnlineException;
import org.apache.hadoop.hbase.NotServingRegionException;
import org.apache.hadoop.hbase.RegionLocations;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.NoServerForRegionException;
import org.apache.hadoop.hbase.client.RegionOfflineException;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.exceptions.TimeoutIOException;
import org.apache.hadoop.hbase.ipc.CallTimeoutException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.MasterAddressTracker;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.util.Tool;
import org.apache.zookeeper.KeeperException;

/**
 * 该类提供HBase系统master和rs角色可用性的检测。
 */
public class RoleHealthChecker extends Configured implements Tool {
  private static final Log LOG = LogFactory.getLog(RoleHealthChecker.class);

  /**
   * Status codes that run combines with bitwise OR. Because AVAILABLE is 0, a single failure keeps
   * its own code, and 1 | 3 gives 3.
   */
  private static final int UNKNOWN_EXCEPTION = 3;
  private static final int NOT_AVAILABLE = 1;
  private static final int AVAILABLE = 0;
  private static final String ZK_IDENTIFIER_PREFIX = "hbase-region-check-";

  /**
   * Static state written by run and read by every check; it is shared by all instances.
   */
  private static String hostName;
  private static int masterPort;
  private static int rsPort;

  private static Configuration conf;

  @Override
  // arguments need to be setted if you want to run meathod run()
  public int run(String[] strings) throws Exception {
    LOG.info("Start check master/rs.");

    // Exactly three arguments are required: strings[1] selects the role and strings[2] is the host
    // name; strings[0] is not read.
    if (strings == null || strings.length != 3) {
      LOG.error("parameter error.");
      LOG.warn("End check master/rs, and result is UNKNOWN_EXCEPTION");
      return UNKNOWN_EXCEPTION;
    }
    conf = getConf();
    conf.setInt(HConstants.HBASE_CLIENT_RETRIES_NUMBER, 4);

    // The check runs unless this key is explicitly set to false.
    if (!conf.getBoolean("hbase.role.health.check.enabled", true)) {
      LOG.info("hbase.role.health.check.enabled = false, skip master/rs health check.");
      LOG.info("End check master/rs, and result is AVAILABLE");
      return AVAILABLE;
    }

    hostName = strings[2];
    // The ports, with defaults 21300 and 21302, build the "host,port," prefix matched against
    // ServerName strings of the form host,port,startcode.
    masterPort = conf.getInt("hbase.master.port", 21300);
    rsPort = conf.getInt("hbase.regionserver.port", 21302);
    int stat = AVAILABLE;
    // Try-with-resources closes admin and then the connection. Any exception, including a failed
    // connection creation, becomes UNKNOWN_EXCEPTION.
    try (ClusterConnection connection = (ClusterConnection) ConnectionFactory.createConnection(conf);
         Admin admin = connection.getAdmin()) {
      if (strings[1].equalsIgnoreCase("master")) {
        stat |= checkMaster(connection, admin);
      } else if (strings[1].equalsIgnoreCase("regionserver")) {
        stat |= checkMetaRS(connection);
        // A user region is probed only when the meta check found nothing wrong, so the result
        // reflects the first failure.
        if (stat == AVAILABLE) {
          stat |= checkUserRegion(admin);
        }
      } else {
        LOG.error("parameter error.");
        stat |= UNKNOWN_EXCEPTION;
      }
    } catch (Exception e) {
      LOG.warn("zookeeper maybe throws exception.", e);
      stat |= UNKNOWN_EXCEPTION;
    }

    // With only the values 0, 1 and 3 possible, any stat other than 0 or 3 is 1.
    LOG.info("End check master/rs, and result is " + (stat == AVAILABLE
        ? "AVAILABLE" : (stat == UNKNOWN_EXCEPTION ? "UNKNOWN_EXCEPTION" : "NOT_AVAILABLE")));
    return stat;
  }

  /**
   * Returns AVAILABLE when this host is not the active master. Otherwise it fetches the meta table
   * descriptor through the admin to prove the master answers.
   */
  private int checkMaster(ClusterConnection connection, Admin admin) {
    ServerName master;
    try (ZKWatcher zk = createZK(connection)) {
      master = MasterAddressTracker.getMasterAddress(zk);
    } catch (Exception e) {
      LOG.warn("get master address is failed.", e);
      return UNKNOWN_EXCEPTION;
    }
    if (master != null) {
      // The comma after the host keeps host "node1" from matching a server string that begins
      // "node10,".
      if (!master.toString().startsWith(hostName + "," + masterPort + ",")) {
        // A master that is not the active one is considered available.
        return AVAILABLE;
      }
    } else {
      // No active master address in ZooKeeper gives UNKNOWN_EXCEPTION, not NOT_AVAILABLE.
      return UNKNOWN_EXCEPTION;
    }
    try {
      admin.getTableDescriptor(TableName.META_TABLE_NAME);
      return AVAILABLE;
    } catch (IOException e) {
      if (isNotAvailableException(e)) {
        return NOT_AVAILABLE;
      } else {
        return UNKNOWN_EXCEPTION;
      }
    }
  }

  /**
   * Locates every meta replica, indices 0 to numReplicas-1 (for 3 replicas: 0, 1, 2), with cache
   * use on and no retry. It scans the full key range of the first replica hosted on this host and
   * port, or returns AVAILABLE when none is.
   */
  private int checkMetaRS(ClusterConnection connection) {
    int numReplicas =
        conf.getInt(HConstants.META_REPLICAS_NUM, HConstants.DEFAULT_META_REPLICA_NUM);
    List<RegionLocations> regionLocationss = Lists.newArrayList();
    ServerName metaRS;
    try {
      // Replica 0 is always located, so a replica count of 1 or less still checks the primary meta
      // region.
      regionLocationss.add(
          connection.locateRegion(TableName.META_TABLE_NAME, null,
              true, false, 0));
      for (int i = 1; i < numReplicas; i++) {
        regionLocationss.add(
            connection.locateRegion(TableName.META_TABLE_NAME, null,
                true, false, i));
      }
    } catch (IOException e) {
      LOG.warn("get meta locate is failed.", e);
      return UNKNOWN_EXCEPTION;
    }
    for (RegionLocations regionLocations : regionLocationss) {
      metaRS = regionLocations.getRegionLocation().getServerName();
      if (metaRS.toString().startsWith(hostName + "," + rsPort + ",")) {
        // Returns on the first match, so a second replica on the same server is not scanned.
        return scanTable(TableName.META_TABLE_NAME, HConstants.EMPTY_START_ROW,
            HConstants.EMPTY_END_ROW, connection);
      }
    }
    // meta table isn't on this rs
    return AVAILABLE;
  }

  /**
   * Asks for the regions online on this host and port with start code 0, and scans one of them
   * chosen at random. A non-timeout IOException leaves regionInfos null, and an empty list also
   * falls through to AVAILABLE.
   */
  private int checkUserRegion(Admin admin) {
    ServerName currentSN = ServerName.valueOf(hostName, rsPort, 0L);
    List<HRegionInfo> regionInfos = null;
    try {
      regionInfos = admin.getOnlineRegions(currentSN);
    } catch (IOException e) {
      if (isNotAvailableException(e)) {
        return NOT_AVAILABLE;
      }
    }
    if (regionInfos != null && !regionInfos.isEmpty()) {
      SecureRandom random = new SecureRandom();
      // nextInt(size) yields 0 to size-1; with 5 regions, any index from 0 to 4 is chosen.
      HRegionInfo regionInfo = regionInfos.get(random.nextInt(regionInfos.size()));
      return scanTable(regionInfo.getTable(), regionInfo.getStartKey(), regionInfo.getEndKey(),
          admin.getConnection());
    }
    return AVAILABLE;
  }

  /**
   * Scans the start-to-end key range with caching 1, so the first next fetches at most one row.
   * Timeouts inside the scanner give NOT_AVAILABLE, other scanner errors fall through to
   * AVAILABLE, and errors opening or closing the table give UNKNOWN_EXCEPTION.
   */
  private int scanTable(TableName tableName, byte[] startRow, byte[] endRow,
      Connection connection) {
    try (Table t = connection.getTable(tableName)) {
      Scan scan = new Scan();
      scan.setCaching(1);
      scan.setStartRow(startRow);
      scan.setStopRow(endRow);
      try (ResultScanner resultScanner = t.getScanner(scan)) {
        // the first next() reaches the region, which checks that it is served
        resultScanner.next();
      } catch (IOException e) {
        if (isNotAvailableException(e)) {
          return NOT_AVAILABLE;
        }
      }
    } catch (IOException e) {
      LOG.warn(tableName + " scan failed.", e);
      return UNKNOWN_EXCEPTION;
    }
    return AVAILABLE;
  }

  /**
   * For the four region-offline exception types, moves the first meta region to a randomly chosen
   * live server. It returns false when no server is listed or the move fails. It returns true for
   * any other exception type and after a successful move.
   */
  private boolean repairMetaTable(IOException e, Admin admin) {
    if (e instanceof RegionOfflineException
        || e instanceof NotServingRegionException
        || e instanceof NotAllMetaRegionsOnlineException
        || e instanceof NoServerForRegionException) {
      try {
        List<ServerName> rs =
            Lists.newArrayList(admin.getClusterStatus().getServers());
        if (rs == null || rs.isEmpty()) {
          return false;
        }
        SecureRandom random = new SecureRandom();
        // The destination is the chosen ServerName's string, host,port,startcode, as bytes.
        admin.move(HRegionInfo.FIRST_META_REGIONINFO.getEncodedNameAsBytes(),
            Bytes.toBytes(rs.get(random.nextInt(rs.size())).toString()));
        return true;
      } catch (IOException e1) {
        LOG.warn("repair failed.", e1);
        return false;
      }
    }
    return true;
  }

  /**
   * Socket, call and I/O timeouts and refused connections mean the role did not answer; these are
   * logged as errors and yield true. Anything else is logged as a warning and yields false.
   */
  private boolean isNotAvailableException(IOException e) {
    if (e instanceof SocketTimeoutException
        || e instanceof CallTimeoutException
        || e instanceof TimeoutIOException
        || (e instanceof ConnectException)) {

      LOG.error("role error.", e);
      return true;
    } else {
      LOG.warn("UNKNOWN_EXCEPTION", e);
      return false;
    }
  }

  /**
   * Creates a ZooKeeperWatcher for reading the master address; a failure to connect is
   * reported as an operation timeout.
   */
  protected ZKWatcher createZK(Connection connection) throws KeeperException {
    try {
      // Appending connection.toString() to the prefix gives the watcher an identifier tied to this
      // connection. checkMaster's try-with-resources closes the watcher.
      return new ZKWatcher(conf, ZK_IDENTIFIER_PREFIX + connection.toString(),
          new ThrowableAbortable());
    } catch (IOException ex) {
      LOG.warn("Unable to create ZooKeeper Connection", ex);
      throw new KeeperException.OperationTimeoutException();
    }
  }

  /**
   * We do not want the Watcher to terminate the JVM on error conditions!
   */
  private static class ThrowableAbortable implements Abortable {

    @Override
    public void abort(String why, Throwable e) {
      // Turns an abort request into a RuntimeException carrying the reason, so the failure reaches
      // whichever thread called abort.
      throw new RuntimeException(why, e);
    }

    @Override
    public boolean isAborted() {
      // Always reports aborted.
      return true;
    }
  }
}
