/*
 * Collects request metrics and hot-key reports from region servers and analyses them periodically
 * through one process-wide instance. The async add methods queue work on a collect pool that
 * appends each report into a per-server map; startHotspotAnalysis schedules run every
 * analysisPeriod seconds on a separate pool. Each run snapshots and clears the metrics map, feeds
 * it to a calculator from the factory, and publishes the server maps and HotspotResult in volatile
 * fields. It then snapshots the hot-key map and, when table-level hotspots exist, classifies the
 * keys of those regions into RegionHotInfo entries read through the getters.
 */
package com.huawei.hadoop.hbase.metric.analysis;

import com.huawei.hadoop.hbase.metric.HMetricController;
import com.huawei.hadoop.hbase.metric.MetricControllerConstants;
import com.huawei.hadoop.hbase.metric.model.HotKeyModel;
import com.huawei.hadoop.hbase.metric.model.RegionHotInfo;
import com.huawei.hadoop.hbase.metric.model.ReportHotKeyList;
import com.huawei.hadoop.hbase.metric.model.ReportMetricList;
import com.huawei.hadoop.hbase.metric.model.ReportMetricModel;
import com.huawei.hadoop.hbase.metric.model.RowkeyModel;
import com.huawei.hadoop.hbase.metric.util.MetricUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hbase.thirdparty.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.hbase.thirdparty.org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说明: 热点检测分析器，封装实现具体的业务逻辑
 */
public class HotspotAnalyzer implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(HotspotAnalyzer.class);

    private static final int DEFAULT_ANALYSIS_PERIOD = 60;

    private static final int ANALYSIS_THREAD_POOL_SIZE = 16;

    private static final int COLLECT_THREAD_POOL_SIZE = 10;

    private static final int COLLECT_KEEP_ALIVE_TIME = 60;

    private static final String HOTSPOT_ANALYSIS_POOL = "hotspot-analysis-pool";

    private static final String HOTSPOT_COLLECT_POOL = "hotspot-collect-pool";

    private final int analysisPeriod;

    private final Map<String, List<ReportMetricModel>> collectMetricsMap;

    private final Map<String, List<HotKeyModel>> collectHotKeysMap;

    /**
     * Raised while getAnalysisMetricMap copies and clears the collect map; adders check it before
     * writing.
     */
    private final AtomicBoolean isTransAnalysisMetricsMap = new AtomicBoolean(false);

    private final AtomicBoolean isTransAnalysisHotKeysMap = new AtomicBoolean(false);

    /**
     * Written by analysis runs and read by other threads through the getters; volatile makes each
     * newly assigned reference visible without locking.
     */
    private volatile HotspotResult hotspotResult;

    private volatile Map<String, Map<String, RegionPeriodReqInfo>> serverRegionReqInfoMap;

    private volatile Map<String, PeriodRequestInfo> serverReqMap;

    private volatile List<RegionHotInfo> regionHotInfos;

    private ThreadPoolExecutor poolExecutor;

    /**
     * Minimum value of a key's time count above which the top key can count as hot.
     */
    private int hotKeyThreshold;

    /**
     * Divisor applied to the top key's count before it is compared with the second key's count
     * when deciding on a single-key hotspot.
     */
    private int singleHotKeyDenominator;


    /**
     * Private, so the only instance is the one the holder class builds. With no configuration, the
     * period, hot-key threshold, denominator and collect pool size all fall back to their
     * defaults.
     */
    private HotspotAnalyzer() {
        Configuration conf = HMetricController.getConf();
        analysisPeriod = conf == null ? DEFAULT_ANALYSIS_PERIOD :
            conf.getInt("hbase.metric.controller.analysis.period", DEFAULT_ANALYSIS_PERIOD);
        hotKeyThreshold = conf == null ? MetricControllerConstants.DEFAULT_METRIC_HOT_KEY_THRESHOLD :
            conf.getInt("hbase.metric.hot.key.threshold", MetricControllerConstants.DEFAULT_METRIC_HOT_KEY_THRESHOLD);
        singleHotKeyDenominator = conf == null ? MetricControllerConstants.DEFAULT_METRIC_ANALYZER_SINGLEKEY_DENOMINATOR :
            conf.getInt("hbase.metric.analyzer.singlekey.denominator",
                MetricControllerConstants.DEFAULT_METRIC_ANALYZER_SINGLEKEY_DENOMINATOR);
        LOG.info("analysis period is {}", analysisPeriod);

        collectMetricsMap = new ConcurrentHashMap<>();
        collectHotKeysMap = new ConcurrentHashMap<>();

        initPoolExecutor(conf);
    }

    /**
     * Fixed-size pool with an unbounded queue, so submissions wait in the queue while all threads
     * are busy. allowCoreThreadTimeOut lets every thread end after 60 idle seconds, and new
     * threads start on the next submission. Daemon threads don't keep the JVM alive.
     */
    private void initPoolExecutor(Configuration conf) {
        final int threadsNum = conf == null ? COLLECT_THREAD_POOL_SIZE : conf.getInt("hbase.metric.controller.collect.threads.max", COLLECT_THREAD_POOL_SIZE);
        LOG.info("collect pool threads num is {}", threadsNum);
        poolExecutor = new ThreadPoolExecutor(threadsNum, threadsNum, COLLECT_KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new ThreadFactoryBuilder().setNameFormat(HOTSPOT_COLLECT_POOL + "%d")
                .setDaemon(true).setUncaughtExceptionHandler(Threads.LOGGING_EXCEPTION_HANDLER).build());
        poolExecutor.allowCoreThreadTimeOut(true);
    }

    public Map<String, Map<String, RegionPeriodReqInfo>> getServerRegionReqInfoMap() {
        return serverRegionReqInfoMap;
    }

    public Map<String, PeriodRequestInfo> getServerReqMap() {
        return serverReqMap;
    }

    /**
     * Holder idiom: the JVM initialises this class, and so the instance, only on the first
     * getInstance call, and class initialisation is thread-safe.
     */
    private static class InnerAnalyzer {
        private static final HotspotAnalyzer INSTANCE = new HotspotAnalyzer();
    }

    public static HotspotAnalyzer getInstance() {
        return InnerAnalyzer.INSTANCE;
    }

    public HotspotResult getHotspotResult() {
        return hotspotResult;
    }

    public List<RegionHotInfo> getRegionHotInfos() {
        return regionHotInfos;
    }

    /**
     * 获取分析周期，单位 秒
     * @return 周期
     */
    public int getAnalysisPeriod() {
        return analysisPeriod;
    }

    /**
     * Hot-key analysis runs second because it reads the hotspotResult that the first step may just
     * have replaced.
     */
    @Override
    public void run() {
        LOG.info("Start to analyse hotspot");

        analysisHotspot();

        analysisHotkeys();

        LOG.info("Hotspot result is {}", hotspotResult==null ? "null" : hotspotResult);
    }

    /**
     * An empty collect map skips this step and keeps the previous results. The calculator is
     * created anew on each run from the current configuration. transServerRequestMap needs the
     * per-server map computed just before it, and calcHotspot receives the same snapshot.
     */
    private void analysisHotspot() {
        if (collectMetricsMap.isEmpty()) {
            LOG.warn("Start to analysis later because of empty metric map");
            return;
        }
        Map<String, List<ReportMetricModel>> analyzeMetricsMap = getAnalysisMetricMap();
        final IHotspotCalculator calculator = HotspotCalculatorFactory.createHotspotCalculator(HMetricController.getConf());
        LOG.debug("Begin timed analysis calculator:{}", calculator.getClass().getSimpleName());
        serverRegionReqInfoMap = calculator.transRequestInfoByServer(analyzeMetricsMap);
        serverReqMap = calculator.transServerRequestMap(serverRegionReqInfoMap);
        hotspotResult = calculator.calcHotspot(analyzeMetricsMap);
    }

    private void analysisHotkeys() {
        if (collectHotKeysMap.isEmpty()) {
            LOG.warn("Start to analysis later because of empty hotkeys map");
            return;
        }

        Map<String, List<HotKeyModel>> analyzeHotKeysMap = getAnalysisHotKeysMap();

        // Without table-level hotspots, regionHotInfos keeps its value from an earlier run.
        // hotspotResult itself may come from an earlier run if this run had no metrics.
        if (hotspotResult != null && hotspotResult.isExistRegionHotspotByTable()) {
            LOG.info("Region hot spot by table exists, start hotkey analysis.");
            // 获取表热点结果中所有Region的请求信息
            Map<String, RegionPeriodReqInfo> regionReqInfos = hotspotResult.getAllRegionsFromTableHotSpotMap();
            regionHotInfos = convertToRegionHotInfoList(analyzeHotKeysMap, regionReqInfos);
        }

        // Only the snapshot is discarded here; the collect map was already cleared when the
        // snapshot was taken.
        analyzeHotKeysMap.clear();
    }

    /**
     * Flattens every server's hot keys into one list of regions that appear in the table hotspot
     * result, ordered by request number with the highest first.
     */
    private List<RegionHotInfo> convertToRegionHotInfoList(Map<String, List<HotKeyModel>> analyzeHotKeysMap,
                                                           Map<String, RegionPeriodReqInfo> regionReqInfos) {
        List<RegionHotInfo> hotRegions = new ArrayList<>();
        for (Map.Entry<String, List<HotKeyModel>> serverHotKeyList : analyzeHotKeysMap.entrySet()) {
            List<HotKeyModel> hotkeys = serverHotKeyList.getValue();

            filterHotKeyType(regionReqInfos, hotRegions, hotkeys);
        }

        hotRegions.sort((o1, o2) -> (int)(o2.getRequestNum() - o1.getRequestNum()));
        return hotRegions;
    }

    private void filterHotKeyType(Map<String, RegionPeriodReqInfo> regionReqInfos,
                                  List<RegionHotInfo> regionHotInfos, List<HotKeyModel> hotkeys) {
        for (HotKeyModel hotKey : hotkeys) {
            String regionName = hotKey.getRegionName();
            // 跳过不在热点结果中的Region
            if (!regionReqInfos.containsKey(regionName)) {
                LOG.trace("regionReqInfos not contains hot region: {}", regionName);
                continue;
            }
            // Each hot-key entry produces its own RegionHotInfo, so a region reported several
            // times appears more than once.
            RegionHotInfo regionInfo = new RegionHotInfo(regionReqInfos.get(regionName));
            // 针对topKeys数组来判断
            List<RowkeyModel> topKeys = hotKey.getTopKeys();
            if (CollectionUtils.isNotEmpty(topKeys)) {
                long firstTop = topKeys.get(0).getTime();
                // Top keys are attached only when the first entry, taken as the busiest key,
                // exceeds the threshold.
                if (firstTop > hotKeyThreshold) {
                    regionInfo.setTopKeys(topKeys);
                }
            }
            regionInfo.setHotKeyType(analyzeHotKeyType(hotKey));

            regionHotInfos.add(regionInfo);
        }
    }

    /**
     * The sequential-write flag takes precedence over any counts. Example with threshold 1000 and
     * denominator 10: top counts 50000 and 3000 give 5000 > 3000, so SINGLE_KEY; 50000 and 6000
     * give NORMAL; a lone key above 1000 is SINGLE_KEY.
     */
    private RegionHotInfo.HotKeyType analyzeHotKeyType(HotKeyModel hotKey) {
        if (hotKey.getSequential()) {
            return RegionHotInfo.HotKeyType.SEQUENTIAL_WRITE;
        }

        // 首个key访问量超过阈值，且为唯一key或远高于第二个key时，判断为单key热点
        List<RowkeyModel> topKeys = hotKey.getTopKeys();
        if (CollectionUtils.isEmpty(topKeys)) {
            return RegionHotInfo.HotKeyType.NORMAL;
        }

        long firstTop = topKeys.get(0).getTime();
        if (firstTop > hotKeyThreshold) {
            if (hotKey.getTopKeys().size() == 1) {
                return RegionHotInfo.HotKeyType.SINGLE_KEY;
            }
            long secondTop = topKeys.get(1).getTime();
            if (firstTop/singleHotKeyDenominator > secondTop) {
                return RegionHotInfo.HotKeyType.SINGLE_KEY;
            }
        }
        return RegionHotInfo.HotKeyType.NORMAL;
    }

    /**
     * Synchronized so two snapshots can't interleave. The flag is raised for the duration of the
     * copy and clear, and adders that check it in that window skip their write.
     */
    private synchronized Map<String, List<ReportMetricModel>> getAnalysisMetricMap() {
        isTransAnalysisMetricsMap.set(true);
        Map<String, List<ReportMetricModel>> analyzeMetricsMap = new ConcurrentHashMap<>(collectMetricsMap);
        collectMetricsMap.clear();
        isTransAnalysisMetricsMap.set(false);
        return analyzeMetricsMap;
    }

    private synchronized Map<String, List<HotKeyModel>> getAnalysisHotKeysMap() {
        isTransAnalysisHotKeysMap.set(true);
        Map<String, List<HotKeyModel>> analyzeHotKeysMap = new ConcurrentHashMap<>(collectHotKeysMap);
        collectHotKeysMap.clear();
        isTransAnalysisHotKeysMap.set(false);
        return analyzeHotKeysMap;
    }

    /**
     * The work goes to the collect pool and this returns before the metrics are added.
     */
    public void addMetricToAnalyzeMapAsync(ReportMetricList metricList) {
        poolExecutor.execute(() -> addMetricToAnalyzeMap(metricList));
    }

    /**
     * The loop body runs at most once: it stops when isAdded is set, and if the flag is raised at
     * the check the report is not added. The first list from a server becomes the map value itself
     * and later lists are appended to it, so that list must accept addAll.
     */
    private void addMetricToAnalyzeMap(ReportMetricList metricList) {
        if (metricList == null) {
            LOG.error("addMetricToAnalyzeMap metric list is null");
            return;
        }
        boolean isAdded = false;
        while (!isTransAnalysisMetricsMap.get() && !isAdded) {
            String server = MetricUtils.getServerIdentification(metricList.getServerName());
            LOG.debug("Add metric analyze map server {}, metricList size:{}.", server, metricList.getMetrics().size());
            collectMetricsMap.compute(server, (key, metrics) -> {
                if (metrics == null) {
                    return metricList.getMetrics();
                }
                metrics.addAll(metricList.getMetrics());
                return metrics;
            });
            isAdded = true;
        }
    }

    /**
     * Same pattern as the metrics add, applied to the hot-key map and its own flag.
     */
    private void addHotkeyToAnalyzeMap(ReportHotKeyList hotKeyList) {
        if (hotKeyList == null) {
            LOG.warn("addHotkeyToAnalyzeMap hotkey list is null");
            return;
        }
        boolean isAdded = false;
        while (!isTransAnalysisHotKeysMap.get() && !isAdded) {
            String server = MetricUtils.getServerIdentification(hotKeyList.getServerName());
            LOG.debug("Add hotkey analyze map servername:{}, hotKeyList {}.", server, hotKeyList);
            collectHotKeysMap.compute(server, (key, hotKeys) -> {
                if (hotKeys == null) {
                    return hotKeyList.getHotKeys();
                }
                hotKeys.addAll(hotKeyList.getHotKeys());
                return hotKeys;
            });
            isAdded = true;
        }
    }

    public void addHotkeyToAnalyzeMapAsync(ReportHotKeyList hotKeyList) {
        poolExecutor.execute(() -> addHotkeyToAnalyzeMap(hotKeyList));
    }


    /**
     * Each call builds a new scheduled pool and schedules the singleton at a fixed rate, with the
     * first run starting at once. The service is held only in this local variable.
     */
    public void startHotspotAnalysis() {
        LOG.info("Start to analysis hotspot");
        final Configuration conf = HMetricController.getConf();
        final int poolSize = conf == null ? ANALYSIS_THREAD_POOL_SIZE : conf.getInt("hbase.metric.controller.analysis.threads.max", ANALYSIS_THREAD_POOL_SIZE);
        LOG.info("analysis pool threads size is {}", poolSize);
        ScheduledExecutorService service = Executors.newScheduledThreadPool(poolSize,
                new ThreadFactoryBuilder().setNameFormat(HOTSPOT_ANALYSIS_POOL + "%d")
                        .setDaemon(true).setUncaughtExceptionHandler(Threads.LOGGING_EXCEPTION_HANDLER).build());
        // At a fixed rate, a run that takes longer than the period delays the next run rather than
        // overlapping it.
        service.scheduleAtFixedRate(getInstance(), 0, analysisPeriod, TimeUnit.SECONDS);
    }
}
