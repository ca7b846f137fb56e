/*
 * Holds the controller's process-wide state as a singleton: the collect settings read from
 * configuration, a map of known region servers, and three lists of healed regions. Metric and
 * hot-key reports are passed to the HotspotAnalyzer singleton, whose analysis starts when this
 * object is built. The two-argument getInstance must run first, because the no-argument form
 * throws until then and again after stop. addHealedRegion fills the lists and each
 * getHealedRegionsList call empties one of them, so each recorded name is returned once.
 */
package com.huawei.hadoop.hbase.metric;

import com.huawei.hadoop.hbase.metric.analysis.HotspotAnalyzer;
import com.huawei.hadoop.hbase.metric.analysis.HotspotResult;
import com.huawei.hadoop.hbase.metric.model.MetricCollectRuleModel;
import com.huawei.hadoop.hbase.metric.model.MetricName;
import com.huawei.hadoop.hbase.metric.model.RegionHotInfo;
import com.huawei.hadoop.hbase.metric.model.RegionServerModel;
import com.huawei.hadoop.hbase.metric.model.ReportHotKeyList;
import com.huawei.hadoop.hbase.metric.model.ReportMetricList;
import com.huawei.hadoop.hbase.metric.util.MetricUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.security.Superusers;
import org.apache.hadoop.hbase.security.UserProvider;
import org.apache.hadoop.hbase.util.JvmPauseMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricServlet {
  private static final Logger LOG = LoggerFactory.getLogger(MetricServlet.class);

  private static final String METRIC_CONTROLLER_METRIC_COLLECT_PERIOD =
          "hbase.metric.controller.metric.collect.period";

  private static final int DEFAULT_METRIC_CONTROLLER_METRIC_COLLECT_PERIOD = 60;

  private static final String METRIC_CONTROLLER_METRIC_COLLECT_NAME =
          "hbase.metric.controller.metric.collect.name";

  private static final String DEFAULT_METRIC_CONTROLLER_METRIC_COLLECT_NAME =
          "readRequestCount,writeRequestCount";

  /**
   * Guarded by the class lock, since both getInstance forms and stop are static synchronized.
   */
  private static MetricServlet instance;

  private final Configuration conf;

  private final JvmPauseMonitor pauseMonitor;

  /**
   * A concurrent map, because reportRS and checkRsMap write to it without taking the object lock;
   * keys are the form returned by MetricUtils.getServerIdentification, not the raw server name.
   */
  private final Map<String, RegionServerModel> regionServerMap =
          new ConcurrentHashMap<>();

  private final int collectPeriod;

  private final List<MetricName> collectMetricNames;

  private MetricCollectRuleModel metricCollectRuleModel;

  /**
   * The three healed lists are plain ArrayLists, so they are only touched inside the synchronized
   * addHealedRegion and getHealedRegionsList.
   */
  private final List<String> movedRegions = new ArrayList<>();

  private final List<String> splittedRegions = new ArrayList<>();

  private final List<String> isolatedRegions = new ArrayList<>();

  public static synchronized MetricServlet getInstance() {
    if (instance != null) {
      return instance;
    }

    throw new RuntimeException("Metric Servlet did not initialized.");
  }

  public static synchronized MetricServlet getInstance(Configuration conf,
                                                       UserProvider userProvider)
          throws IOException {
    LOG.info("MetricServlet getInstance with 2 parameters");
    if (instance == null) {
      // Once an instance exists, the arguments of later calls are ignored, so the first
      // configuration stays in force until stop.
      instance = new MetricServlet(conf, userProvider);
    }

    return instance;
  }

  private MetricServlet(Configuration conf, UserProvider userProvider) throws IOException {
    this.conf = conf;
    // Example: with both keys unset, the period is 60 and the parsed names come from
    // "readRequestCount,writeRequestCount".
    this.collectPeriod = conf.getInt(METRIC_CONTROLLER_METRIC_COLLECT_PERIOD,
            DEFAULT_METRIC_CONTROLLER_METRIC_COLLECT_PERIOD);
    String metricName = conf.get(METRIC_CONTROLLER_METRIC_COLLECT_NAME,
            DEFAULT_METRIC_CONTROLLER_METRIC_COLLECT_NAME);
    this.collectMetricNames = MetricUtils.parseMetricNames(metricName);
    // Superusers must be initialized here, before MetricServletContainer calls isSuperUser on
    // incoming requests.
    Superusers.initialize(conf);
    this.pauseMonitor = new JvmPauseMonitor(conf);
    this.pauseMonitor.start();
    // Analysis starts with the singleton, but shutdown only stops the pause monitor, so stop
    // leaves the analyzer running.
    HotspotAnalyzer.getInstance().startHotspotAnalysis();
  }

  public int getCollectPeriod() {
    return collectPeriod;
  }

  public Configuration getConfiguration() {
    return conf;
  }


  /**
   * Clearing the instance lets a later two-argument getInstance build a new servlet that reads the
   * configuration again.
   */
  public static synchronized void stop() {
    if (instance != null) {
      instance.shutdown();
      instance = null;
    }
  }

  void shutdown() {
    if (pauseMonitor != null) {
      pauseMonitor.stop();
    }
  }

  /**
   * Records a region server heartbeat, replacing any model already kept for that server.
   */
  public void reportRS(RegionServerModel rsModel) {
    String server = MetricUtils.getServerIdentification(rsModel.getServerName());
    LOG.info("Server {} reported heartbeat.", server);
    // Uses put rather than putIfAbsent, so a heartbeat replaces the minimal model that checkRsMap
    // may have stored for the same server.
    regionServerMap.put(server, rsModel);
  }

  public void reportMetrics(ReportMetricList metricList) {
    HotspotAnalyzer.getInstance().addMetricToAnalyzeMapAsync(metricList);
  }

  public void reportHotKeys(ReportHotKeyList hotKeyList) {
    HotspotAnalyzer.getInstance().addHotkeyToAnalyzeMapAsync(hotKeyList);
  }

  public void checkRsMap(String ip, String serverName) {
    String server = MetricUtils.getServerIdentification(serverName);
    // Stores a model built only from the IP and the name, and only when the server is absent, so
    // reportRS can replace it later.
    regionServerMap.putIfAbsent(server, new RegionServerModel(ip, serverName));
  }

  /**
   * get metric collect rule
   */
  public synchronized MetricCollectRuleModel getMetricCollectRuleModel() {
    // Built on the first call and cached; collectPeriod and collectMetricNames are final, so the
    // rule never changes afterwards.
    if (metricCollectRuleModel == null) {
      metricCollectRuleModel = new MetricCollectRuleModel(getCollectPeriod(), collectMetricNames);
    }

    return metricCollectRuleModel;
  }

  public HotspotResult getHotspotResult() {
    return HotspotAnalyzer.getInstance().getHotspotResult();
  }

  public List<RegionHotInfo> getHotRegionInfos() {
    return HotspotAnalyzer.getInstance().getRegionHotInfos();
  }

  /**
   * An unknown action type throws and records nothing; duplicate names are kept, so one region can
   * appear twice in a batch.
   */
  public synchronized void addHealedRegion(String healActionType, String regionName) {
    switch (healActionType) {
      case "move":
        movedRegions.add(regionName);
        break;
      case "split":
        splittedRegions.add(regionName);
        break;
      case "isolate":
        isolatedRegions.add(regionName);
        break;
      default:
        throw new IllegalStateException("Unexpected value: " + healActionType);
    }
  }

  public synchronized List<String> getHealedRegionsList(String healActionType) {
    List<String> healedRegions;
    switch (healActionType) {
      case "move":
        // Copying and then clearing under the same lock means a concurrent add goes into either
        // this batch or the next one and is not dropped between the two steps.
        healedRegions = new ArrayList<>(movedRegions);
        movedRegions.clear();
        break;
      case "split":
        healedRegions = new ArrayList<>(splittedRegions);
        splittedRegions.clear();
        break;
      case "isolate":
        healedRegions = new ArrayList<>(isolatedRegions);
        isolatedRegions.clear();
        break;
      default:
        throw new IllegalStateException("Unexpected value: " + healActionType);
    }

    if (!healedRegions.isEmpty()) {
      LOG.info("Healed regions:{}", healedRegions);
    }
    return healedRegions;
  }
}
