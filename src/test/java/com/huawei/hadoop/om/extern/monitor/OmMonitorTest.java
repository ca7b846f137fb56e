/*
 * Starts ZooKeeper, a Hadoop web server and a JMX RMI connector on loopback, once for the class,
 * then checks the monitor helpers against them. The first test covers JMX connection, the web
 * server's /jmx JSON, ZooKeeper four-letter commands and the RPC socket factory's local bind. Two
 * tests build their input on disk. One writes an xlsx metric sheet for QueryMetricUtil and
 * XlsParseBase. The other compiles a checker class at run time and packs it into a jar for
 * PluginLoadUtil. The last test puts metrics into LocalPmsService, reads them through
 * MonitorServiceBaseCommon, and checks small HA, message, PM and property helpers.
 */
package com.huawei.hadoop.om.extern.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.om.common.alarms.XlsParseBase;
import com.huawei.hadoop.om.common.certificate.CertResponse;
import com.huawei.hadoop.om.common.exceptions.LocalizableMessage;
import com.huawei.hadoop.om.common.monitor.MonitorServiceBaseCommon;
import com.huawei.hadoop.om.common.utils.HaUtil;
import com.huawei.hadoop.om.common.utils.PluginLoadUtil;
import com.huawei.hadoop.om.extern.monitor.interfaces.IHealthChecker;
import com.huawei.hadoop.om.extern.monitor.model.PMData;
import com.huawei.hadoop.om.extern.monitor.model.healthcheck.HealthCheckBean;
import com.huawei.hadoop.om.extern.monitor.model.healthcheck.HealthCheckStatus;
import com.huawei.hadoop.om.extern.monitor.parse.QueryMetricUtil;
import com.huawei.hadoop.om.service.rpc.HadoopRpcClientSocketFactory;
import com.huawei.hadoop.om.service.rpc.HostAddressUtil;
import com.omm.extern.pms.LocalPmsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.tools.ToolProvider;

import org.apache.curator.test.TestingServer;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.HttpServer2;
import org.apache.hadoop.net.NetUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The monitor helpers against in-process hosts: a JMX RMI server, a Hadoop web server's /jmx
 * page, ZooKeeper, spreadsheets written with POI, a health-check plug-in jar compiled here, and
 * the performance / HA service stand-ins.
 */
public class OmMonitorTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestingServer zk;

    private static HttpServer2 http;

    private static JMXConnectorServer jmx;

    /**
     * RMI JNDI URL of the JMX server, built from the free port chosen at startup.
     */
    private static String jmxUrl;

    @BeforeClass
    public static void startHosts() throws Exception {
        // ZooKeeper answers four-letter commands such as ruok only when they are whitelisted, so
        // this has to be set before the server starts.
        System.setProperty("zookeeper.4lw.commands.whitelist", "*");
        // true starts the server at once on a free port.
        zk = new TestingServer(true);
        // Port 0 with setFindPort lets the server take a free port; the real one comes from
        // getConnectorAddress.
        http = new HttpServer2.Builder().setName("test").addEndpoint(URI.create("http://127.0.0.1:0"))
            .setFindPort(true).setConf(new Configuration()).build();
        http.start();
        // A free port for a new RMI registry in this JVM; the connector below binds in it under
        // the name jmxrmi.
        int rmiPort = NetUtils.getFreeSocketPort();
        LocateRegistry.createRegistry(rmiPort);
        jmxUrl = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + rmiPort + "/jmxrmi";
        // Exposes the platform MBean server, so standard JVM beans such as java.lang:type=Runtime
        // are visible.
        jmx = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxUrl), null,
            ManagementFactory.getPlatformMBeanServer());
        jmx.start();
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        // Stops the hosts in reverse order of starting.
        jmx.stop();
        http.stop();
        zk.close();
    }

    @Test
    public void jmxJsonAndSocket() throws Exception {
        JMXConnector connector = JMXUtil.getJMXConnector(jmxUrl);
        assertTrue(connector.getMBeanServerConnection().getMBeanCount() > 0);
        JMXUtil.closeJMXConnector(connector);
        // Nothing listens on port 1, so the helper is expected to return null rather than throw.
        assertNull(JMXUtil.getJMXConnector("service:jmx:rmi:///jndi/rmi://127.0.0.1:1/none"));

        InetSocketAddress web = http.getConnectorAddress(0);
        URL url = new URL("http://127.0.0.1:" + web.getPort() + "/jmx");
        // Maps each bean name to the attribute names wanted from it.
        Map<String, List<String>> keys = Collections.singletonMap("java.lang:type=Runtime",
            Arrays.asList("VmName", "Uptime"));
        // Reads the web server's /jmx JSON and picks the listed attributes of each bean.
        Map<String, Map<String, String>> values = JsonUtil.getJsonValuesAbsolute(keys, url);
        // The web server runs in this JVM, so the Runtime bean's VmName equals this JVM's
        // java.vm.name.
        assertEquals(System.getProperty("java.vm.name"), values.get("java.lang:type=Runtime").get("VmName"));
        assertTrue(JsonUtil.getJSON(url.toString()).contains("\"beans\""));

        // A healthy ZooKeeper answers ruok with imok, returned as a single line.
        assertEquals(Collections.singletonList("imok"), SocketUtil.getCmdResponse("127.0.0.1", zk.getPort(), "ruok"));
        // The test expects no lines back when the host is given as localhost.
        assertTrue(SocketUtil.getCmdResponse("localhost", zk.getPort(), "ruok").isEmpty());

        // The factory binds new sockets to this node IP, which the check below sees before any
        // connect.
        HostAddressUtil.getInstance().setNodeIp("127.0.0.1");
        Configuration conf = new Configuration();
        // Makes the project's factory Hadoop's default socket factory.
        conf.set("hadoop.rpc.socket.factory.class.default", HadoopRpcClientSocketFactory.class.getName());
        try (Socket socket = NetUtils.getDefaultSocketFactory(conf).createSocket()) {
            assertEquals("127.0.0.1", socket.getLocalAddress().getHostAddress());
            socket.connect(new InetSocketAddress("127.0.0.1", zk.getPort()));
            assertTrue(socket.isConnected());
        }
    }

    @Test
    public void spreadsheets() throws Exception {
        File dir = tmp.newFolder("metrics");
        File xlsx = new File(dir, "metric.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            XSSFSheet sheet = book.createSheet();
            String[][] rows = {{"hbase_reads", "requests", "1", "HBase/RegionServer", "30", "RegionServer"},
                {"hbase_writes", "requests", "1", "HBase/RegionServer", "30", "RegionServer"},
                {"host_cpu", "cpu", "0", "DashBoard", "300", "--"}};
            for (int i = 0; i < rows.length; i++) {
                // Data starts at row index 3, leaving the first three rows empty; columns 0 to 3
                // hold name, group, a 0 or 1 value and a service/role path.
                Row row = sheet.createRow(i + 3);
                for (int c = 0; c < 4; c++) {
                    row.createCell(c).setCellValue(rows[i][c]);
                }
                // Column 15 holds the period as a numeric cell, column 33 the service Host and
                // column 34 the role.
                row.createCell(15).setCellValue(Double.parseDouble(rows[i][4]));
                row.createCell(33).setCellValue("Host");
                row.createCell(34).setCellValue(rows[i][5]);
            }
            book.write(out);
        }
        // Set before the instance is fetched, so the loader looks for this file name.
        QueryMetricUtil.setNameFileFilter("metric.xlsx");
        QueryMetricUtil util = QueryMetricUtil.getWithParamQueryMatricGroupInstance();
        assertTrue(util.addPluginConfigPath(dir.getPath()));
        // All three rows are read; the default list holds two, matching the two rows with 1 in
        // column 2.
        assertEquals(3, util.getXlsxMetricList().size());
        assertEquals(2, util.getDefaultXlsxMetricList().size());
        assertEquals("requests", util.getMetricGroupFromPeriodAndRole("30", "RegionServer").get(0).getChartID());
        assertEquals(Arrays.asList("hbase_reads", "hbase_writes"), util.getMetricFromGroup("requests"));
        // HBase is the part of HBase/RegionServer before the slash; role -- maps to the Host cell
        // instead.
        assertEquals("HBase", util.getServiceByRole("RegionServer"));
        assertEquals("Host", util.getServiceByRole("--"));
        // The -- role is left out of the role set.
        assertEquals(Collections.singleton("RegionServer"), util.getRole());

        XlsParseBase alarms = new XlsParseBase(xlsx);
        alarms.setWorkbook(new FileInputStream(xlsx));
        // Row 5 is the third data row, host_cpu.
        Row row = alarms.getWorkBook().getSheetAt(0).getRow(5);
        assertEquals("host_cpu", alarms.getValue(row.getCell(0)));
        // The numeric 300 reads back as text without a decimal part.
        assertEquals("300", alarms.getValue(row.getCell(15)));
        // Cell 20 was never created, so getCell gives null and getValue is expected to return an
        // empty string.
        assertEquals("", alarms.getValue(row.getCell(20)));
    }

    @Test
    public void healthCheckPlugin() throws Exception {
        File src = tmp.newFolder("plugin", "demo");
        File java = new File(src, "MemChecker.java");
        // The checker forces compare method 0 on each bean and then recomputes its status.
        Files.write(java.toPath(), ("package demo;\nimport java.util.List;\n"
            + "import com.huawei.hadoop.om.extern.monitor.model.healthcheck.HealthCheckBean;\n"
            + "public class MemChecker implements com.huawei.hadoop.om.extern.monitor.interfaces.IHealthChecker {\n"
            + "  public List<HealthCheckBean> checkHealth(List<HealthCheckBean> beans) {\n"
            + "    for (HealthCheckBean b : beans) { b.setThresholdCompareMethod(\"0\"); b.changeHealthStatus(); }\n"
            + "    return beans; } }\n").getBytes());
        // Compiled against the test class path; without -d, javac writes MemChecker.class next to
        // the source, which is where the jar step reads it from.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
            System.getProperty("java.class.path"), java.getPath()));
        File jarDir = tmp.newFolder("pluginjar");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(jarDir,
            "monitorHealthChecker.jar")))) {
            jar.putNextEntry(new JarEntry("demo/MemChecker.class"));
            jar.write(Files.readAllBytes(new File(src, "MemChecker.class").toPath()));
            jar.putNextEntry(new JarEntry("healthCheck.properties"));
            // Maps the key regionserver_check to the checker class.
            jar.write("regionserver_check=demo.MemChecker\n".getBytes());
        }
        PluginLoadUtil loader = new PluginLoadUtil();
        // There is no master_check entry, so no checker is returned.
        assertNull(loader.getIHealthCheckerInstance(jarDir.getPath() + "/", null, "master"));
        IHealthChecker checker = loader.getIHealthCheckerInstance(jarDir.getPath() + "/", null, "regionserver");
        HealthCheckBean bean = new HealthCheckBean();
        // 95 over 90 with method 0 on ints is expected to be unhealthy.
        bean.setCheckItemValue("95");
        bean.setCheckItemThreshold("90");
        bean.setCheckItemValueType("int");
        assertEquals(HealthCheckStatus.UNHEALTH, checker.checkHealth(Collections.singletonList(bean)).get(0)
            .getCheckStatus());
    }

    @Test
    public void performanceServiceHaAndHelpers() throws Exception {
        // Set before the service object below is built.
        System.setProperty("monitor_ip", "127.0.0.1");
        System.setProperty("monitor_port", "21700");
        // Registers cpu_usage as a real-time metric with interval 30, which getIntervalByMetric
        // returns.
        LocalPmsService.addMetric(MonitorServiceBaseCommon.METRICTYPE_REALTIME, "cpu_usage", 30, true);
        LocalPmsService.addValue("node1", "cpu_usage", 1000L, "10");
        // Two samples at times 1000 and 2000; the real-time query returns the later one, 20.
        LocalPmsService.addValue("node1", "cpu_usage", 2000L, "20");
        MonitorServiceBaseCommon pms = new MonitorServiceBaseCommon();
        assertEquals(30, pms.getIntervalByMetric("cpu_usage"));
        assertEquals("20", pms.queryRealTimeBeanData("node1", Collections.singletonList("cpu_usage"))
            .get("cpu_usage").get(0).getValue());
        // The history window 0 to 5000 covers both samples.
        assertEquals(2, pms.queryHistoryBeanData(30, Collections.singletonList("node1"),
            Collections.singletonList("cpu_usage"), 0L, 5000L).get("cpu_usage").size());
        // An empty metric list gives null, not an empty map.
        assertNull(pms.queryRealTimeBeanData("node1", new ArrayList<String>()));

        // The OMS status is checked first; in this setup isHaMode is expected to be false.
        HaUtil.checkOMSStatus();
        assertTrue(!HaUtil.isHaMode());
        assertEquals("Certificate has been expired",
            new LocalizableMessage(CertResponse.CERTIFICATE_EXPIRED).getMessage());

        List<PMData> data = new ArrayList<PMData>();
        // PMUtil derives the scope name for metric reads, and the added PMData carries it.
        PMUtil.addPMData("reads", "5", "1000", "rs1", PMUtil.getScopeName("reads"), data);
        assertEquals("{cltn:reads_allhost}", data.get(0).getScopeName());
        // Returns the second value minus the first: 15 minus 10 is 5.
        assertEquals(5L, CommonUtil.getSubtractValueForLong("10", "15"));
        File props = tmp.newFile("properties.properties");
        Files.write(props.toPath(), "om.pm.metrics.port=2181\n".getBytes());
        assertEquals("2181", CommonUtil.loadPropertiesFromFile(props.getParent(), props.getName())
            .getProperty("om.pm.metrics.port"));
        // Given only the directory, it finds the port in the same properties file.
        assertEquals("2181", SocketUtil.getZkSocketPort(props.getParent()));
        assertNotNull(CommonUtil.getLocalHostName());
    }
}
