/*
 * Command-line Hadoop tool that asks the namenode for storage reports of all datanodes, then
 * contacts each datanode in turn and logs its local report at debug level. run builds a tracer
 * from the configuration, passes it to traceNN and then traceDN, and closes it at the end. traceNN
 * returns null when the report call fails, and traceDN then logs that no datanode exists. Each
 * datanode gets its own trace scope and proxy, and a failed connection is logged before the loop
 * moves on.
 */
package com.huawei.hadoop;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsTracer;
import org.apache.hadoop.hdfs.DFSUtilClient;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.DatanodeLocalInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.protocolPB.ClientDatanodeProtocolTranslatorPB;
import org.apache.hadoop.hdfs.server.protocol.DatanodeStorageReport;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.tracing.TraceScope;
import org.apache.hadoop.tracing.Tracer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public final class HealthCheckTool extends Configured implements Tool {

  private HealthCheckTool(Configuration conf) {
    setConf(conf);
  }

  private static final Log LOG = LogFactory.getLog(HealthCheckTool.class);
  /**
   * Set in run and closed in run's finally block.
   */
  private Tracer tracer;

  /**
   * Opens a trace scope only when a tracer is given; an IOException from the report call is logged
   * at info level and yields null instead of propagating.
   */
  protected static DatanodeStorageReport[] traceNN(DistributedFileSystem fs,
      Tracer tracer) throws IOException {
    TraceScope ts = null;
    // trace info
    if (tracer != null) {
      ts = tracer.newScope("Get datanode report from namenode");
    }
    DatanodeStorageReport[] reports = null;
    try {
      reports =
          fs.getClient()
              .getDatanodeStorageReport(HdfsConstants.DatanodeReportType.ALL);
    } catch (IOException e) {
      LOG.info("Error : " + e);
    } finally {
      if (ts != null) {
        ts.close();
      }
    }
    return reports;
  }

  protected static void traceDN(DatanodeStorageReport[] rpts,
      Configuration conf, Tracer tracer) {
    if (rpts == null) {
      LOG.info("No valid datanode exists.");
      return;
    }
    LOG.info("There is(are) " + rpts.length + " datanode(s).");
    ClientDatanodeProtocolTranslatorPB clientDatanodeProtocolProxy = null;
    for (DatanodeStorageReport rpt : rpts) {
      try (
          TraceScope ts = tracer.newScope(
              "DataNode:" + rpt.getDatanodeInfo().getHostName())) {
        // Datanode connection: check datanode health report
        DatanodeID di = rpt.getDatanodeInfo();
        // Waits up to 60000 ms on the socket; false selects connecting by IP address rather than
        // hostname.
        clientDatanodeProtocolProxy = (ClientDatanodeProtocolTranslatorPB) DFSUtilClient
            .createClientDatanodeProtocolProxy(di, conf, 60000, false);

        DatanodeLocalInfo datanodeInfo = clientDatanodeProtocolProxy
            .getDatanodeInfo();

        LOG.debug(datanodeInfo.getDatanodeLocalReport());
      } catch (IOException ioe) {
        LOG.error("Datanode connect failed.", ioe);
      } finally {
        // Closed after every datanode so that a proxy stays open for only one iteration.
        IOUtils.closeStream(clientDatanodeProtocolProxy);
      }

    }

  }

  static Tracer resetTracer(Configuration conf) throws IOException {
    return FsTracer.get(conf);
  }

  public static void main(String[] argv) throws Exception {
    HealthCheckTool admin = new HealthCheckTool(new HdfsConfiguration());
    // ToolRunner applies generic command-line options to the configuration before calling run; its
    // return value becomes the exit code.
    int res = ToolRunner.run(admin, argv);
    System.exit(res);
  }

  @Override
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    resetTracer(conf);

    try {
      tracer = resetTracer(conf);
      FileSystem fs = FileSystem.get(conf);
      // The cast requires the default filesystem to be HDFS; any other filesystem throws
      // ClassCastException here.
      DatanodeStorageReport[] reports = traceNN((DistributedFileSystem) fs,
          tracer);
      traceDN(reports, conf, tracer);
    } finally {
      if (tracer != null) {
        tracer.close();
      }
    }
    // Reached only if no exception escapes; namenode and datanode failures are only logged, so
    // they still return 0.
    return 0;
  }
}
