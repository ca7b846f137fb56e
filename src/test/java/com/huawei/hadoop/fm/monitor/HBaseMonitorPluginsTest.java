/*
 * Starts a mini ZooKeeper, HDFS and HBase cluster in this JVM, with JMXListener coprocessors on
 * the HMaster and RegionServer sharing one RMI registry port. setUp then writes the
 * common.properties and site files the monitor code reads, and fills the metrics beans. The
 * collector, report and disk space tests read real values from this cluster. meanDelayPerOperation
 * instead feeds OperationDelayCalculator a dynamic-proxy MBeanServerConnection and needs no
 * cluster. agentProps is shared static state that setUp fills before any test.
 */
package com.huawei.hadoop.fm.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.fm.monitor.disk.DiskSpaceCollector;
import com.huawei.hadoop.fm.monitor.disk.DiskSpaceCollectorData;
import com.huawei.hadoop.fm.reporter.RegionServerReportMain;
import com.huawei.hadoop.om.extern.monitor.ShellUtil;
import com.huawei.hadoop.om.extern.monitor.bean.CollectContext;
import com.huawei.hadoop.om.extern.monitor.model.PMData;
import com.huawei.hadoop.om.extern.monitor.table.DataRow;
import com.huawei.hadoop.om.extern.monitor.table.DataTable;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.JMXListener;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hadoop.net.NetUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HBase monitor plug-ins (collectors, reports, disk space) against a mini cluster whose
 * HMaster and RegionServer export JMX through HBase's JMXListener; the test plays the monitor
 * agent.
 */
public class HBaseMonitorPluginsTest {
    private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();

    private static Properties agentProps = new Properties();

    @BeforeClass
    public static void startCluster() throws Exception {
        // Set before any monitor class is used, so the agent stubs are found under this directory.
        System.setProperty("nodeagent.home", new File("stubs/om/nodeagent").getAbsolutePath());
        int port = NetUtils.getFreeSocketPort();
        Configuration conf = UTIL.getConfiguration();
        conf.set("hbase.coprocessor.master.classes", JMXListener.class.getName());
        conf.set("hbase.coprocessor.regionserver.classes", JMXListener.class.getName());
        // Both roles run in this JVM, so common.properties points the master and region server
        // ports at the same registry port.
        conf.setInt("master.rmi.registry.port", port);
        conf.setInt("regionserver.rmi.registry.port", port);
        UTIL.startMiniZKCluster();
        UTIL.startMiniDFSCluster(1);
        // the daemons' JMX beans carry the service name of a real HMaster / RegionServer
        DefaultMetricsSystem.initialize("HBase");
        UTIL.startMiniHBaseCluster();
        TableName name = TableName.valueOf("monitored");
        try (Table table = UTIL.createTable(name, "f")) {
            // Twenty puts and gets give the region server nonzero write counts and put latency
            // figures.
            for (int i = 0; i < 20; i++) {
                table.put(new Put(Bytes.toBytes("r" + i)).addColumn(Bytes.toBytes("f"), Bytes.toBytes("q"),
                    Bytes.toBytes(i)));
                table.get(new Get(Bytes.toBytes("r" + i)));
            }
        }
        // The flush writes a store file for the monitored table, which the HFile report must list.
        UTIL.flush(name);
        // a metrics bean fills its JMX attributes on the first read after its cache period (10 s)
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        for (ObjectName bean : server.queryNames(new ObjectName("Hadoop:service=HBase,*"), null)) {
            try {
                server.getMBeanInfo(bean);
            } catch (InstanceNotFoundException e) {
                // a coprocessor's bean may be registered again while the cluster settles
            }
        }
        // Sleeping past the ten-second cache period makes the next read by the collectors return
        // filled values.
        Thread.sleep(11000);
        File common = new File(UTIL.getDataTestDir("om").toString(), "common.properties");
        common.getParentFile().mkdirs();
        // Tells the agent code where to reach JMX: both ports, the loopback host and the service
        // name.
        Files.write(common.toPath(), ("master.rmi.port=" + port + "\nregionserver.rmi.port=" + port
            + "\nrmi.host=127.0.0.1\nservice.name=HBase\n").getBytes());
        agentProps.setProperty("common.properties.path", common.getPath());
        agentProps.setProperty("reporter.operation.info.collect.period", "1000");
        // Writes this cluster's configuration as the site files under BIGDATA_HOME, so code
        // reading that directory reaches the mini cluster.
        File etc = new File(System.getenv("BIGDATA_HOME"), "etc/1_5_HMaster");
        etc.mkdirs();
        for (String site : new String[] {"core-site.xml", "hdfs-site.xml", "hbase-site.xml"}) {
            try (OutputStream out = new FileOutputStream(new File(etc, site))) {
                UTIL.getConfiguration().writeXml(out);
            }
        }
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        UTIL.shutdownMiniCluster();
    }

    /**
     * Maps key name to value; a repeated key keeps its last value.
     */
    private static Map<String, String> values(List<PMData> data) {
        Map<String, String> values = new HashMap<String, String>();
        for (PMData item : data) {
            values.put(item.getKeyName(), item.getKeyValue());
        }
        return values;
    }

    @Test
    public void masterAndRegionServerCollectors() {
        // the pid command finds a running HMaster (none outside this JVM here), never its own shell
        Map<String, String> commands = InitProper.getInstance().getCmdHostMap();
        // Runs the real pid command: it must return nothing or a live process id.
        String found = ShellUtil.getResult(commands.get("cmdForPid_HMaster")).trim();
        assertTrue(found, found.isEmpty() || new File("/proc/" + found).exists());
        // this JVM is the HMaster and the RegionServer
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        // The test relies on the pid commands in InitProper's map being replaced by an echo of
        // this JVM's pid, so both collectors attach to this process.
        commands.put("cmdForPid_HMaster", "echo " + pid);
        commands.put("cmdForPid_RegionSer", "echo " + pid);
        HMasterCollector master = new HMasterCollector();
        master.setConfigurations(agentProps);
        Map<String, String> hm = values(master.collectMonitorDatas(Arrays.asList("hm_num_region_servers",
            "hm_rit_count", "hm_direct_mem_used", "hm_cpu_core_num")));
        // One region server and no regions in transition in the settled mini cluster.
        assertEquals("1", hm.get("hm_num_region_servers"));
        assertEquals("0", hm.get("hm_rit_count"));
        assertTrue(hm.toString(), Double.parseDouble(hm.get("hm_direct_mem_used")) > 0);
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), hm.get("hm_cpu_core_num"));

        RegionServerCollector rs = new RegionServerCollector();
        rs.setConfigurations(agentProps);
        Map<String, String> rsValues = values(rs.collectMonitorDatas(Arrays.asList("rs_region_count",
            "rs_write_request_count", "rs_store_file_count", "rs_putavgtime", "rs_getavgtime")));
        // At least three regions sit on the only region server: the monitored table's region plus
        // the system tables'.
        assertTrue(rsValues.toString(), Integer.parseInt(rsValues.get("rs_region_count")) >= 3);
        assertTrue(rsValues.toString(), Long.parseLong(rsValues.get("rs_write_request_count")) >= 20);
        assertNotNull(rsValues.toString(), rsValues.get("rs_putavgtime"));
        // rs_compactionscompletedcount was not requested, yet the collector returns it along with
        // the requested keys.
        assertNotNull(rsValues.toString(), rsValues.get("rs_compactionscompletedcount"));
    }

    @Test
    public void meanDelayPerOperation() {
        // put, get and delete each keep their own totals: get's mean is (5*2M - 4*1M) / 1M = 6
        ArrayList<PMData> first = new ArrayList<PMData>();
        ArrayList<PMData> second = new ArrayList<PMData>();
        List<String> keys = Arrays.asList("rs_putavgtime", "rs_getavgtime", "rs_deleteavgtime");
        // The first call records the totals; the second yields means from the differences. Put:
        // (2*3M - 2*1M) / 2M = 2.0; delete has no new operations and gives 0.0.
        OperationDelayCalculator.setMeanDelayTime(server(2, 1000000, 4, 1000000, 1, 1000000), keys, "t", "0",
            first, "HBase");
        OperationDelayCalculator.setMeanDelayTime(server(2, 3000000, 5, 2000000, 1, 1000000), keys, "t", "0",
            second, "HBase");
        assertEquals("2.0", values(second).get("rs_putavgtime"));
        assertEquals("6.0", values(second).get("rs_getavgtime"));
        assertEquals("0.0", values(second).get("rs_deleteavgtime"));
    }

    /** A connection whose RegionServer bean answers the given put, get and delete means and counts. */
    private static MBeanServerConnection server(final double... meansAndOps) {
        return (MBeanServerConnection) Proxy.newProxyInstance(MBeanServerConnection.class.getClassLoader(),
            new Class<?>[] {MBeanServerConnection.class}, (proxy, method, args) -> {
                // Answers getAttributes calls: args[1] lists a mean name, then its count name, and
                // the first name picks the operation.
                String[] names = (String[]) args[1];
                int op = Arrays.asList("Put_mean", "Get_mean", "Delete_mean").indexOf(names[0]);
                AttributeList list = new AttributeList();
                // The mean is returned as a double and the count as a long, in pairs taken from
                // the varargs by operation index.
                list.add(new Attribute(names[0], meansAndOps[2 * op]));
                list.add(new Attribute(names[1], (long) meansAndOps[2 * op + 1]));
                return list;
            });
    }

    @Test
    public void reports() {
        RegionServerReportMain report = new RegionServerReportMain();
        CollectContext context = new CollectContext(agentProps);
        DataTable hfiles = report.collect("REPORT_HFILE_INFO_RS_LEVEL", context);
        boolean found = false;
        for (DataRow row : hfiles.getRows()) {
            // The second column of some row must name the monitored table's store file.
            found |= String.valueOf(row.getValues()[1]).contains("monitored");
        }
        assertTrue(hfiles.getRows().toString(), found);
        DataTable rsLevel = report.collect("report_operations_info_rs_level", context);
        // The lower-case report name is still found, and its table has eight columns.
        assertEquals(8, rsLevel.getMetaData().getColumns().size());
        assertNotNull(report.collect("REPORT_OPERATIONS_INFO_TABLE_LEVEL", context));
        assertNotNull(report.collect("REPORT_OPERATIONS_INFO_SERVICE_LEVEL", context));
        // An unknown report name gives null rather than an error.
        assertEquals(null, report.collect("NO_SUCH_REPORT", context));
    }

    @Test
    public void hbaseDiskSpace() throws Exception {
        // the space quota of hbase.rootdir, not its name quota, is the disk space
        UTIL.getDFSCluster().getFileSystem().setQuota(new Path(UTIL.getConfiguration().get("hbase.rootdir")),
            HdfsConstants.QUOTA_DONT_SET, 8000L * 1048576L);
        DiskSpaceCollectorData data = DiskSpaceCollector.getInstance().getHbaseDiskData();
        // The collector reports the quota in megabytes: 8000 * 1048576 bytes reads back as 8000.
        assertEquals(8000L, data.getDiskspaceM());
        assertEquals(data.getDiskspaceM() - data.getDiskspaceUsedM(), data.getDiskspaceNonUsedM());
    }
}
