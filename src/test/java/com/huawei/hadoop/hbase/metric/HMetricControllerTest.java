/*
 * Starts a two-server mini cluster with HotspotRegionServerObserver loaded as both region server
 * and region coprocessor, plus an HMetricController on a free port, and talks to it over HTTP
 * through MetricClient. The tests run in name order. a_ probes each endpoint with hand-made JSON.
 * b_ creates real load until a split and an isolation are reported. c_ feeds HotSpotHandler
 * made-up reports to force a swap and a marking. z_ stops the servlet to see reporting resume
 * afterwards. Periods of 2 and a region threshold of 5 let the controller act on small test loads.
 * Every read of healed regions goes through healed, because the endpoints empty their lists.
 */
package com.huawei.hadoop.hbase.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.hbase.metric.analysis.HotspotAnalyzer;
import com.huawei.hadoop.hbase.metric.analysis.HotspotResult;
import com.huawei.hadoop.hbase.metric.analysis.MeanBaseCalculator;
import com.huawei.hadoop.hbase.metric.analysis.RegionPeriodReqInfo;
import com.huawei.hadoop.hbase.metric.handle.HotSpotHandler;
import com.huawei.hadoop.hbase.metric.model.RegionHotInfo;
import com.huawei.hadoop.hbase.metric.model.ReportMetricModel;
import com.huawei.hadoop.hbase.metric.model.ResponseModel;
import com.huawei.hadoop.hbase.metric.util.MetricClient;
import com.huawei.hadoop.hbase.metric.util.MetricUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.security.UserProvider;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.hbase.HotRegionAdmin;
import stubs.hbase.HotspotRegionServerObserver;

/**
 * The controller daemon and the RegionServer collector (coprocessor stand-in) on a mini cluster.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HMetricControllerTest {
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static final byte[] F = Bytes.toBytes("f");
  /**
   * Sent as the only header on every request.
   */
  private static final Header[] JSON = {new BasicHeader("Content-Type", "application/json")};
  /**
   * Keys are move, split and isolate. Values only grow, across all tests, and are never cleared.
   */
  private static final Map<String, List<String>> HEALED = new HashMap<>();
  private static Configuration conf;
  private static HMetricController controller;
  private static MetricClient client;
  private static Admin admin;

  @BeforeClass
  public static void setUp() throws Exception {
    conf = UTIL.getConfiguration();
    conf.set("hbase.coprocessor.regionserver.classes", HotspotRegionServerObserver.class.getName());
    conf.set("hbase.coprocessor.region.classes", HotspotRegionServerObserver.class.getName());
    // below the ports the mini cluster picks at random
    int port = 20000 + new Random().nextInt(10000);
    // Probes upward from the random start until a port can be bound. The probe socket is closed
    // before the controller binds, so the port could still be taken in between.
    while (!isFree(port)) {
      port++;
    }
    conf.setInt("hbase.metric.controller.port", port);
    conf.setInt("hbase.metric.controller.metric.collect.period", 2);
    conf.setInt("hbase.metric.controller.analysis.period", 2);
    // The server threshold is far above what this test load reaches, so server-level handling runs
    // only where c_ calls it directly.
    conf.setLong("hbase.metric.region.hotspot.threshold", 5);
    conf.setLong("hbase.metric.regionserver.hotspot.threshold", 1000000);
    conf.setInt("hbase.metric.hot.key.threshold", 2);
    conf.setFloat("hbase.metric.handler.split.min.usage.ratio", 0);
    UTIL.startMiniCluster(2);
    admin = UTIL.getAdmin();
    // The controller gets its own copy of the configuration, taken after startMiniCluster, so it
    // includes what the cluster set while starting.
    controller = new HMetricController(HBaseConfiguration.create(conf));
    controller.run();
    client = MetricClient.getInstance(conf, "localhost");
  }

  private static boolean isFree(int port) {
    // A port counts as free when a ServerSocket can bind it. Try-with-resources closes that socket
    // at once.
    try (ServerSocket socket = new ServerSocket(port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // The controller is stopped before the cluster it watches.
    controller.stop();
    UTIL.shutdownMiniCluster();
  }

  private static ResponseModel get(String path) throws Exception {
    return MetricClient.parseHttpEntity(client.get(path, JSON));
  }

  private static ResponseModel post(String path, String body) throws Exception {
    return MetricClient.parseHttpEntity(client.post(path, JSON, Bytes.toBytes(body)));
  }

  /** The GET endpoints drain their lists: keep what each call returned. */
  private static synchronized List<String> healed(String action) throws Exception {
    String path = "move".equals(action) ? "/getMovedRegions"
        : "split".equals(action) ? "/getSplittedRegions" : "/getIsolatedRegions";
    ResponseModel answer = get(path);
    assertEquals(200, answer.getStatusCode());
    List<String> all = HEALED.computeIfAbsent(action, k -> new ArrayList<>());
    Matcher quoted = Pattern.compile("\"([^\"]*)\"")
        .matcher(answer.getContent().replaceAll(".*\\[|\\].*", ""));
    while (quoted.find()) {
      all.add(quoted.group(1));
    }
    return all;
  }

  private static RegionInfo region(TableName table, String startKey) throws Exception {
    // The region whose start key, read as a string, equals startKey ("" for the first). get()
    // throws if no such region exists yet.
    return admin.getRegions(table).stream()
        .filter(r -> Bytes.toString(r.getStartKey()).equals(startKey)).findFirst().get();
  }

  /**
   * Searches every server's latest analyzed report for the region. It returns null before any
   * analysis has run, or when no server reported the region.
   */
  private static RegionPeriodReqInfo reported(String encodedName) {
    Map<String, Map<String, RegionPeriodReqInfo>> byServer =
        HotspotAnalyzer.getInstance().getServerRegionReqInfoMap();
    return byServer == null ? null : byServer.values().stream().map(m -> m.get(encodedName))
        .filter(i -> i != null).findFirst().orElse(null);
  }

  @Test
  public void a_endpointsAnswer() throws Exception {
    assertEquals(200, get("/healthCheck").getStatusCode());
    // A heartbeat with a full server name gets back a rule carrying period 2 and
    // writeRequestCount.
    ResponseModel rule = post("/heartBeat",
        "{\"host\":\"rs9\",\"port\":16020,\"serverName\":\"rs9,16020,1700000000000\"}");
    assertEquals(200, rule.getStatusCode());
    assertTrue(rule.getContent(), rule.getContent().contains("\"period\":2")
        && rule.getContent().contains("writeRequestCount"));
    // The metric and hot-key endpoints accept reports for a made-up server, rs9, and a made-up
    // region.
    assertEquals(200, post("/reportMetric", "{\"serverName\":\"rs9,16020,1\",\"metrics\":"
        + "[{\"metricName\":\"readRequestCount\",\"metricValue\":1,\"regionName\":\"r9\","
        + "\"tableName\":\"t9\",\"regionStartKey\":\"\",\"regionEndKey\":\"\"}]}").getStatusCode());
    assertEquals(200, post("/reportHotKey", "{\"serverName\":\"rs9,16020,1\",\"hotKeys\":"
        + "[{\"regionName\":\"r9\",\"topKeys\":[{\"row\":\"a\",\"time\":1}]}]}").getStatusCode());
    // a server name without start code is refused
    assertEquals(400, post("/heartBeat", "{\"serverName\":\"rs9\"}").getStatusCode());
    // Empties whatever the three lists already hold and checks that each endpoint answers 200.
    healed("move");
    healed("split");
    healed("isolate");
  }

  @Test
  public void b_collectorReportsAndControllerHealsHotRegions() throws Exception {
    TableName name = TableName.valueOf("hot");
    // Split keys 40000000 and 80000000 give three regions; spread is the middle one and single the
    // last.
    UTIL.createTable(name, new byte[][] {F},
        new byte[][] {Bytes.toBytes("40000000"), Bytes.toBytes("80000000")});
    String spread = region(name, "40000000").getEncodedName();
    String single = region(name, "80000000").getEncodedName();
    Random random = new Random(7);
    try (Table table = UTIL.getConnection().getTable(name)) {
      // many keys, each a few times, in random order: a normal hotspot, split between top keys
      for (int i = 0; i < 60 && !healed("split").contains("hot," + spread); i++) {
        List<byte[]> rows = new ArrayList<>();
        for (int k = 0; k < 100; k++) {
          byte[] row = Bytes.toBytes(String.format("4%07x", random.nextInt(1 << 28)));
          Collections.addAll(rows, row, row, row);
        }
        Collections.shuffle(rows, random);
        for (byte[] row : rows) {
          table.put(new Put(row).addColumn(F, F, row));
        }
      }
      assertTrue(healed("split").contains("hot," + spread));
      // Splitting one of the three regions gives four.
      UTIL.waitFor(30000, () -> admin.getRegions(name).size() == 4);
      // one key read far more than any other: a single-key hotspot, marked hot
      table.put(new Put(Bytes.toBytes("9000000a")).addColumn(F, F, F));
      // In each round 190 of the 200 gets hit 9000000a. Every twentieth (k = 0, 20, …, 180) hits
      // 9000000b, which has no row. Both keys lie in single.
      for (int i = 0; i < 60 && !healed("isolate").contains("hot," + single); i++) {
        for (int k = 0; k < 200; k++) {
          table.get(new Get(Bytes.toBytes(k % 20 == 0 ? "9000000b" : "9000000a")));
        }
      }
    }
    assertTrue(healed("isolate").contains("hot," + single));
    // The isolation is recorded in the table descriptor under HOT_REGIONS_KEY, which must mention
    // single's encoded name.
    assertTrue(admin.getDescriptor(name).getValue(HotRegionAdmin.HOT_REGIONS_KEY).contains(single));
  }

  @Test
  public void c_handlerMovesHottestRegionAndMarksLastRegion() throws Exception {
    TableName name = TableName.valueOf("mv");
    TableName coldName = TableName.valueOf("cold");
    // Two regions split at m go to server 0, and the one region of the cold table goes to server
    // 1.
    UTIL.createTable(name, new byte[][] {F}, new byte[][] {Bytes.toBytes("m")});
    UTIL.createTable(coldName, F);
    ServerName hot = UTIL.getHBaseCluster().getRegionServer(0).getServerName();
    ServerName cold = UTIL.getHBaseCluster().getRegionServer(1).getServerName();
    RegionInfo first = region(name, "");
    RegionInfo last = region(name, "m");
    RegionInfo coldRegion = admin.getRegions(coldName).get(0);
    admin.move(first.getEncodedNameAsBytes(), hot);
    admin.move(last.getEncodedNameAsBytes(), hot);
    admin.move(coldRegion.getEncodedNameAsBytes(), cold);

    // the collector reports per-period deltas, not the region's running totals
    try (Table table = UTIL.getConnection().getTable(name)) {
      for (int i = 0; i < 8; i++) {
        table.put(new Put(Bytes.toBytes("a" + i)).addColumn(F, F, F));
      }
    }
    // First waits for a positive count from the 8 puts, then for a later period to report 0, which
    // a running total could never do.
    UTIL.waitFor(30000, () -> reported(first.getEncodedName()) != null
        && reported(first.getEncodedName()).getRequestCount() > 0);
    UTIL.waitFor(30000, () -> reported(first.getEncodedName()).getRequestCount() == 0);

    String hotId = MetricUtils.getServerIdentification(hot.toString());
    String coldId = MetricUtils.getServerIdentification(cold.toString());
    Map<String, RegionPeriodReqInfo> hotRegions = new HashMap<>();
    // Made-up report: the first region has 1200 requests and the last 1000 on the hot server,
    // against 10 for the cold region.
    hotRegions.put(first.getEncodedName(), info(first, 1200, hotId));
    hotRegions.put(last.getEncodedName(), info(last, 1000, hotId));
    Map<String, Map<String, RegionPeriodReqInfo>> byServer = new HashMap<>();
    byServer.put(hotId, hotRegions);
    byServer.put(coldId, Collections.singletonMap(coldRegion.getEncodedName(),
        info(coldRegion, 10, coldId)));
    HotSpotHandler.setAdmin(admin);
    HotSpotHandler handler = HotSpotHandler.getInstance();
    // moving the hottest region leaves neither server hot: swap it with the coldest region
    handler.handleServerLevelHotspot(MetricServlet.getInstance(),
        Collections.singletonMap(hotId, hotRegions), null, byServer,
        new MeanBaseCalculator().transServerRequestMap(byServer));
    // The swap is checked from both sides, and each lookup passes reload true so that cached
    // locations aren't trusted.
    UTIL.waitFor(30000, () -> cold.equals(UTIL.getConnection().getRegionLocator(name)
        .getRegionLocation(first.getStartKey(), true).getServerName()));
    UTIL.waitFor(30000, () -> hot.equals(UTIL.getConnection().getRegionLocator(coldName)
        .getRegionLocation(coldRegion.getStartKey(), true).getServerName()));
    assertTrue(healed("move").contains("mv," + first.getEncodedName()));

    // the last region of a table is marked hot rather than split
    RegionHotInfo lastInfo = new RegionHotInfo(info(last, 1000, hotId));
    lastInfo.setHotKeyType(RegionHotInfo.HotKeyType.NORMAL);
    // The result holds only the last region. Afterwards HOT_REGIONS_KEY must equal exactly its
    // encoded name, and the table must keep two regions.
    handler.handleHotSpot(new HotspotResult(Collections.singletonMap("mv",
        Collections.singletonMap(last.getEncodedName(), info(last, 1000, hotId))), new HashMap<>()),
        null, Collections.singletonList(lastInfo));
    assertTrue(healed("isolate").contains("mv," + last.getEncodedName()));
    assertEquals(2, admin.getRegions(name).size());
    assertEquals(last.getEncodedName(),
        admin.getDescriptor(name).getValue(HotRegionAdmin.HOT_REGIONS_KEY));
  }

  /**
   * One readRequestCount metric with the given count for the region, tagged with server. 10L << 30
   * is 10 × 2^30, passed as it stands.
   */
  private static RegionPeriodReqInfo info(RegionInfo region, long requests, String server) {
    return new RegionPeriodReqInfo(new ReportMetricModel("readRequestCount", requests,
        region.getEncodedName(), region.getTable().getNameAsString(), region.getStartKey(),
        region.getEndKey(), 10L << 30, 0L), server);
  }

  @Test
  public void z_collectorKeepsReportingAfterErrorAnswers() throws Exception {
    String server = MetricUtils.getServerIdentification(
        UTIL.getHBaseCluster().getRegionServer(0).getServerName().toString());
    // Waits until server 0 has been analyzed at least once, so that the later check starts from a
    // real report.
    UTIL.waitFor(30000, () -> HotspotAnalyzer.getInstance().getServerRegionReqInfoMap() != null
        && HotspotAnalyzer.getInstance().getServerRegionReqInfoMap().containsKey(server));
    MetricServlet.stop();
    try {
      // While the servlet is stopped, requests get 500. The 5 second sleep spans more than two
      // collect periods of such errors.
      assertEquals(500, post("/heartBeat", "{\"serverName\":\"rs9,16020,1\"}").getStatusCode());
      Thread.sleep(5000);
    } finally {
      // Restarts the servlet with the controller's own configuration.
      MetricServlet.getInstance(controller.getServlet().getConfiguration(),
          UserProvider.instantiate(conf));
    }
    Map<String, ?> before = HotspotAnalyzer.getInstance().getServerRegionReqInfoMap();
    // Reporting has resumed once the analyzer holds a different map instance, compared by
    // reference, that again contains server 0.
    UTIL.waitFor(20000, () -> HotspotAnalyzer.getInstance().getServerRegionReqInfoMap() != before
        && HotspotAnalyzer.getInstance().getServerRegionReqInfoMap().containsKey(server));
  }
}
