/*
 * Runs an ordered series of cluster availability probes and returns the code of the first probe
 * that fails. It opens a connection on a worker thread so the wait can be bounded by a timeout. It
 * then reaches the master through an admin listing, checks that the meta and namespace tables are
 * enabled, and checks the ACL table only when security or the access controller is active. Admin
 * and connection are closed on every return after the connection exists, and 0 is returned only
 * when all probes pass.
 */
package com.huawei.hadoop.hbase.tools.health;

import com.huawei.hadoop.hbase.tools.Utils;
import com.huawei.hadoop.hbase.tools.common.Constants;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.security.access.AccessControlClient;
import org.apache.hadoop.util.Tool;

public class AvailabilityCheck extends Configured implements Tool {
  private static final Log LOG = LogFactory.getLog(AvailabilityCheck.class);

  @Override
  public int run(String[] args) throws Exception {
    LOG.info("Starting health check...");
    int result;
    Connection conn = null;
    Admin admin = null;
    final Configuration conf = getConf();
    // Fewer client retries make each failing call give up sooner, so a dead cluster is reported
    // within a bounded time.
    conf.setInt(HConstants.HBASE_CLIENT_RETRIES_NUMBER, 7);

    Callable<Connection> call = new Callable<Connection>() {
      @Override
      public Connection call() throws Exception {
        return ConnectionFactory.createConnection(conf);
      }
    };

    // A single-thread pool runs the connection creation so that future.get can stop waiting after
    // the timeout.
    ExecutorService exec = Executors.newFixedThreadPool(1);
    Future<Connection> future = exec.submit(call);

    try {
      // A timeout, interruption or creation failure wrapped in ExecutionException all land in the
      // catch below and map to LOSS_CONNECTION.
      conn = future.get(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
      LOG.info("Connection created...");
    } catch (Exception e) {
      LOG.error(Utils.fixExceptionToIOE(e));
      // Connection Loss
      return Constants.LOSS_CONNECTION;
    } finally {
      // Interrupts the creation task if it is still running; the pool is shut down whether get
      // succeeded or not.
      exec.shutdownNow();
    }

    // A null or already closed connection counts as a lost connection, the same as a failed
    // creation.
    if (conn == null || conn.isClosed()) {
      return Constants.LOSS_CONNECTION;
    }

    try {
      try {
        LOG.info("Create admin...");
        admin = conn.getAdmin();
        if (admin == null) {
          return Constants.CLUSTER_NOT_FOUND;
        }
      } catch (IOException e) {
        LOG.error(Utils.fixExceptionToIOE(e));
        return Constants.CLUSTER_NOT_FOUND;
      }

      // checking if HMaster is up or not
      try {
        LOG.info("Checking if HMaster is avaliable.");
        // Listing the system namespace tables needs a master RPC, so failure here means no active
        // master answered.
        admin.listTableNamesByNamespace(NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR);
        LOG.info("Check HMaster status success.");
      } catch (IOException e) {
        LOG.error(Utils.fixExceptionToIOE(e));
        return Constants.ACTIVE_NOT_EXISTED;
      }

      // checking if meta table is up or not
      try {
        if (!admin.isTableEnabled(TableName.META_TABLE_NAME)) {
          return Constants.META_TABLE_NOT_AVAILABLE;
        }
      } catch (IOException e) {
        LOG.error(Utils.fixExceptionToIOE(e));
        return Constants.META_TABLE_NOT_AVAILABLE;
      }

      // checking if namespace is up or not
      try {
        if (!admin.isTableEnabled(TableName.NAMESPACE_TABLE_NAME)) {
          return Constants.NAMESPACE_TABLE_NOT_AVAILABLE;
        }
      } catch (IOException e) {
        LOG.error(Utils.fixExceptionToIOE(e));
        return Constants.NAMESPACE_TABLE_NOT_AVAILABLE;
      }

      // checking if acl is up or not
      try {
        // The ACL table matters only when security is on or the access controller runs. The OR is
        // checked first, so isTableEnabled is skipped otherwise.
        if ((User.isHBaseSecurityEnabled(conf) || AccessControlClient.isAccessControllerRunning(conn)) &&
            !admin.isTableEnabled(Constants.ACL_TABLE_NAME)) {
          return Constants.ACL_TABLE_NOT_AVAILABLE;
        }
      } catch (IOException e) {
        LOG.error(Utils.fixExceptionToIOE(e));
        return Constants.ACL_TABLE_NOT_AVAILABLE;
      }
    } finally {
      // Runs on every early return inside the outer try, so each failed probe still closes admin
      // and connection.
      if (admin != null) {
        try {
          admin.close();
        } catch (IOException e) {
          LOG.error("Close admin failed.", Utils.fixExceptionToIOE(e));
        }
      }
      try {
        // The connection is non-null here because the null case returned before this try.
        conn.close();
      } catch (IOException e) {
        LOG.error("Close connection failed.", Utils.fixExceptionToIOE(e));
      }
    }

    LOG.info("Health check is finished.");
    result = Constants.HEALTH_CHECK_SUCCESSED;
    return result;
  }
}
