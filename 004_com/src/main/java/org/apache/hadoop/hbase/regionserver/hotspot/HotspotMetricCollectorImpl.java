/*
 * Runs on a region server to gather per-region read and write request counts and hot rowkeys, and
 * reports them to the active master over HTTP. startHotspotCollect first sends heartbeats until
 * the master answers with a collection rule. Only then does it schedule two periodic tasks: one
 * turns cumulative region counters into per-period deltas, and the other turns rowkey counters
 * into top-key lists. Both tasks post their results, and each accepted reply can replace the rule;
 * a changed period reschedules both tasks. collectRuleModel, client and masterAddress are shared
 * by both tasks and by the failover path, while close cancels the tasks.
 */
package org.apache.hadoop.hbase.regionserver.hotspot;

import com.huawei.hadoop.hbase.metric.model.HotKeyModel;
import com.huawei.hadoop.hbase.metric.model.MetricCollectRuleModel;
import com.huawei.hadoop.hbase.metric.model.MetricModel;
import com.huawei.hadoop.hbase.metric.model.MetricName;
import com.huawei.hadoop.hbase.metric.model.RegionServerModel;
import com.huawei.hadoop.hbase.metric.model.ReportHotKeyList;
import com.huawei.hadoop.hbase.metric.model.ReportMetricList;
import com.huawei.hadoop.hbase.metric.model.ReportMetricModel;
import com.huawei.hadoop.hbase.metric.model.ResponseModel;
import com.huawei.hadoop.hbase.metric.model.RowkeyModel;
import com.huawei.hadoop.hbase.metric.util.MetricClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.regionserver.HStore;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.GsonUtil;
import org.apache.hbase.thirdparty.com.google.gson.Gson;
import org.apache.hbase.thirdparty.com.google.gson.JsonSyntaxException;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.hbase.HotspotRegionServerObserver;

@InterfaceAudience.Private
public class HotspotMetricCollectorImpl implements HotspotMetricCollector {
    private static final Logger LOG = LoggerFactory.getLogger(HotspotMetricCollectorImpl.class);

    /**
     * One Gson instance serves both building the JSON request bodies and parsing the master's
     * replies.
     */
    private static final Gson GSON = GsonUtil.createGson().create();
    private static final String UNKNOWN = "unknown";
    /**
     * Used when conf is null or lacks the key; the same limit bounds the heartbeat loop and both
     * report loops.
     */
    private static final int DEFAULT_RETRY_MAX_TIME = 3;
    private HRegionServer regionServer;
    private Configuration conf;
    private ServerName serverName;
    /**
     * Host the HTTP client is bound to; updateMasterAddress replaces it after a failover, so later
     * failures compare against the newest master.
     */
    private ServerName masterAddress;
    private MetricClient client;
    private Runnable hotSpotRunnable;
    private Runnable hotKeyRunnable;
    /**
     * Futures are kept so that parseNewCollectPeriod can reschedule the tasks on a period change
     * and close can cancel them.
     */
    private ScheduledFuture<?> hotspotMetricUpdateTask;
    private ScheduledFuture<?> hotkeyMetricUpdateTask;

    private final HotspotMetricsExecutorImpl hotspotExecutor =
            new HotspotMetricsExecutorImpl();
    private final HotKeyMetricsExecutorImpl hotkeyExecutor =
            new HotKeyMetricsExecutorImpl();

    private ScheduledExecutorService requestExecutor;
    private ScheduledExecutorService rowkeyExecutor;

    /**
     * Set by the heartbeat reply and replaced by every 200 reply to a report; it decides which
     * metrics the region task collects and the period of both tasks.
     */
    private MetricCollectRuleModel collectRuleModel;
    private int heartBeatRetryTime;
    /**
     * Fallback size for regions whose table descriptor reports -1, meaning no per-table maximum.
     */
    private long regionMaxFileSize;
    /**
     * Becomes true only after both tasks are scheduled; updateMasterAddress refuses to switch
     * masters while it is false.
     */
    private boolean running = false;

    @Override
    public void startHotspotCollect(HRegionServer regionServer, Configuration hotspotMetricCollectorConf) {
        // Without a known master there is nobody to report to, so the method returns with nothing
        // scheduled and running false.
        this.regionServer = regionServer;
        masterAddress = this.regionServer.getMasterAddressTracker().getMasterAddress();
        if (masterAddress == null) {
            running = false;
            return;
        }
        this.serverName = regionServer.getServerName();
        // conf may be null, and then the retry limit defaults to 3 and the region size fallback to
        // 10 GiB; 10*1024*1024*1024L becomes long at the last factor, giving 10737418240 bytes
        // without int overflow.
        this.conf = hotspotMetricCollectorConf;
        client = MetricClient.getInstance(conf, masterAddress.getHostname());
        //获取心跳的重试上限的配置
        this.heartBeatRetryTime = conf == null ? DEFAULT_RETRY_MAX_TIME :
                conf.getInt("hbase.metric.controller.heartbeat.retry.max", DEFAULT_RETRY_MAX_TIME);
        //获取region大小阈值
        this.regionMaxFileSize = conf == null ? 10 * 1024 * 1024 * 1024L :
                conf.getLong("hbase.hregion.max.filesize", 10 * 1024 * 1024 * 1024L);
        // Each null response or non-200 status uses one attempt; a 200 reply is parsed as the rule
        // and ends the loop. With the default limit of 3, three failed attempts leave retryTimes
        // at 3.
        int retryTimes = 0;
        try {
            while (retryTimes < heartBeatRetryTime) {
                HttpResponse response = reportHeartBeat();
                if (response != null) {
                    ResponseModel responseModel = MetricClient.parseHttpEntity(response);
                    if (responseModel.getStatusCode() == HttpStatus.SC_OK) {
                        this.collectRuleModel = GSON.fromJson(responseModel.getContent(),
                                MetricCollectRuleModel.class);
                        break;
                    }
                }
                retryTimes++;
            }
            // retryTimes can reach the limit only when no attempt got a 200, so this checks
            // whether the master may have changed.
            if (retryTimes == heartBeatRetryTime) {
                LOG.error("startHotspotCollect reportHeartBeat retry max times failed");
                updateMasterAddress();
            }
        } catch (IOException | JsonSyntaxException e) {
            // An IO failure or a reply that is not valid rule JSON aborts the start, and no task
            // is scheduled.
            LOG.error("startHotspotCollect reportHeartBeat failed", e);
            return;
        }

        // Tasks start only once a rule is known, because both tasks read it on every run.
        if (collectRuleModel != null) {
            hotSpotRunnable = new HotspotMetricWrapperRunnable();
            hotKeyRunnable = new HotkeyMetricWrapperRunnable();
            requestExecutor = hotspotExecutor.getExecutor();
            rowkeyExecutor = hotkeyExecutor.getExecutor();
            // Delay 0 runs each task at once; fixed delay means the next run starts a full period
            // after the previous run finishes, so a slow report pushes later runs back.
            hotspotMetricUpdateTask = requestExecutor.scheduleWithFixedDelay(hotSpotRunnable,
                    0L, collectRuleModel.getPeriod(), TimeUnit.SECONDS);
            hotkeyMetricUpdateTask = rowkeyExecutor.scheduleWithFixedDelay(hotKeyRunnable,
                    0L, collectRuleModel.getPeriod(), TimeUnit.SECONDS);
            running = true;
            LOG.info("HotspotCollect start succeed.");
        }
    }

    /**
     * region server 心跳
     *
     * @return 返回心跳http client的response
     * @throws IOException http接收异常
     */
    private HttpResponse reportHeartBeat() throws IOException {
        LOG.debug("startHotspotCollect reportHeartBeat hostName = {} port = {}",
                serverName.getHostname(), serverName.getPort());
        // The body identifies this server by host, port and full server name so the master can key
        // its replies to it.
        String rsModel = GSON.toJson(new RegionServerModel(serverName.getHostname(),
                serverName.getPort(), serverName.getServerName()));
        Header[] headers = new Header[]{
                new BasicHeader("Content-Type", "application/json")
        };
        return client.post("/heartBeat", headers, Bytes.toBytes(rsModel));
    }

    /**
     * 上报当前缓存的请求信息，并接收Hmaster返回的客户端采集信息
     * 重试异常考虑是master主备切换状态，此时刷新master的host
     *
     * @param lastReportMap 将要上报的请求信息
     */
    private void reportMetric(HashMap<String, ReportMetricModel> lastReportMap) {
        // Copies the cached values into a list; an empty map sends nothing and leaves the rule
        // unchanged.
        List<ReportMetricModel> metrics = new ArrayList<>(lastReportMap.values());
        LOG.info("reportMetric hostName = {} metrics.size = {}", serverName.getHostname(),
                metrics.size());
        if (metrics.size() == 0) {
            return;
        }
        ReportMetricList rmList = new ReportMetricList();
        rmList.setServerName(serverName.getServerName());
        rmList.setMetrics(metrics);
        String mrModel = GSON.toJson(rmList);
        Header[] headers = new Header[]{
                new BasicHeader("Content-Type", "application/json")
        };
        try {
            int retryTimes = 0;
            // Only a null response is retried. A 200 response carries the new collection rule;
            // any other status keeps the current one. An IOException ends the attempt without
            // retry.
            while (retryTimes < heartBeatRetryTime) {
                HttpResponse response = client.post("/reportMetric", headers,
                        Bytes.toBytes(mrModel));
                if (response != null) {
                    this.collectRuleModel = parseNewCollectPeriod(response);
                    break;
                }
                retryTimes++;
            }
            // Reaching the limit means every post returned null, so the master is looked up again
            // for the next report.
            if (retryTimes == heartBeatRetryTime) {
                LOG.error("ReportMetric retry max times failed");
                updateMasterAddress();
            }
        } catch (IOException | JsonSyntaxException e) {
            LOG.error("reportMetric error", e);
        }
    }

    /**
     * 上报当前缓存的热点数据，并为下一次上报时间赋值
     *
     * @param hotKeyList 需要上报的热点数据
     */
    private void reportHotKey(List<HotKeyModel> hotKeyList) {
        // Skips the request when no region had rowkey traffic this period.
        if (hotKeyList.size() == 0) {
            return;
        }
        LOG.info("Report hot key hostName = {} regions.size = {}", serverName.getHostname(), hotKeyList.size());
        ReportHotKeyList rhkList = new ReportHotKeyList();
        rhkList.setServerName(serverName.getServerName());
        rhkList.setHotKeys(hotKeyList);
        String hkModel = GSON.toJson(rhkList);
        Header[] headers = new Header[]{
                new BasicHeader("Content-Type", "application/json")
        };
        try {
            int retryTimes = 0;
            // Uses the same retry rule as reportMetric: null is retried, a 200 response replaces
            // the collection rule, and an IOException stops further attempts.
            while (retryTimes < heartBeatRetryTime) {
                HttpResponse response = client.post("/reportHotKey", headers,
                        Bytes.toBytes(hkModel));
                if (response != null) {
                    this.collectRuleModel = parseNewCollectPeriod(response);
                    break;
                }
                retryTimes++;
            }
            if (retryTimes == heartBeatRetryTime) {
                LOG.error("Report hot key retry max times failed");
                updateMasterAddress();
            }
        } catch (IOException | JsonSyntaxException e) {
            LOG.error("reportMetric error", e);
        }
        LOG.info("Report hot key succeed");
    }

    /**
     * 在上报采集的各类数据后，将会收到MasterServer通知的目前需要采集的各类信息及频率，为防止更新冲突做判断
     */
    private synchronized MetricCollectRuleModel parseNewCollectPeriod(HttpResponse response) throws IOException {
        // Synchronized because both tasks call this and may reschedule at the same moment.
        // Example: the rule period changes from 60 to 30, so both tasks are cancelled with
        // interruption and new runnables start immediately with a 30 second delay. The new
        // runnables start with empty state, so the next region run only primes its baseline. The
        // calling task is itself one of those cancelled, so its thread may receive the interrupt.
        ResponseModel responseModel = MetricClient.parseHttpEntity(response);
        // A failed request carries no rule, so the current one is kept.
        if (responseModel.getStatusCode() != HttpStatus.SC_OK) {
            return collectRuleModel;
        }
        MetricCollectRuleModel collectRuleModelNew = GSON.fromJson(responseModel.getContent(), MetricCollectRuleModel.class);
        if (collectRuleModelNew.getPeriod() != collectRuleModel.getPeriod()) {
            hotkeyMetricUpdateTask.cancel(true);
            hotKeyRunnable = new HotkeyMetricWrapperRunnable();
            hotkeyMetricUpdateTask = rowkeyExecutor.scheduleWithFixedDelay(hotKeyRunnable, 0L,
                    collectRuleModelNew.getPeriod(), TimeUnit.SECONDS);
            hotspotMetricUpdateTask.cancel(true);
            hotSpotRunnable = new HotspotMetricWrapperRunnable();
            hotspotMetricUpdateTask = requestExecutor.scheduleWithFixedDelay(hotSpotRunnable, 0L,
                    collectRuleModelNew.getPeriod(), TimeUnit.SECONDS);
        }
        return collectRuleModelNew;
    }

    /**
     * 异常发生后，判断当前master地址是否更新，若发生更新则将此http client连接至新的master
     */
    private synchronized void updateMasterAddress() {
        // The client is rebuilt only while collection is running and the tracker reports a
        // different, non-null master; a null lookup keeps the old master.
        ServerName tmpMaster = regionServer.getMasterAddressTracker().getMasterAddress();
        //当hregionserver没有stop，并且更新后的master不为空才会更新
        if (isRunning() && !masterAddress.equals(tmpMaster) && tmpMaster != null) {
            LOG.info("HMaster failover happened and new master address is: {}, " +
                    "reinitializing http client", tmpMaster.getHostname());
            masterAddress = tmpMaster;
            client = MetricClient.getInstance(conf, tmpMaster.getHostname());
        }
    }

    /**
     * Each run turns cumulative region counters into per-period deltas held in presentReportMap.
     * Example: the first run stores a read total of 1000, and the next run sees 1300, reports 300
     * and stores 1300. The first run's values are raw totals, so lastReport withholds them. A
     * region first seen after that reports its whole counter once.
     */
    private class HotspotMetricWrapperRunnable implements Runnable {
        //上次上报读写总请求
        private HashMap<String, Long> accumulativeRequestCountMap = new HashMap();
        //是否进行上一次数据的缓存
        private boolean lastReport = false;
        //用来缓存当前上次上报的新增读写请求
        private HashMap<String, ReportMetricModel> presentReportMap = new HashMap<>();

        @Override
        public void run() {
            List<HRegion> regions = regionServer.getRegions();
            LOG.debug("HotspotMetricWrapperRunnable regionServer hostname = {} regions.size = {}",
                    serverName.getHostname(), regions.size());
            HRegion region = null;
            String regionName = null;
            String tableName = null;
            String key = null;
            long readRequestCount = 0L;
            long writeRequestCount = 0L;
            long maxFileSize = 0L;
            long currentStoreSize = 0L;
            ReportMetricModel metricModel = null;
            Iterator<HRegion> iterator = regions.iterator();
            while (iterator.hasNext()) {
                region = iterator.next();
                regionName = region.getRegionInfo().getEncodedName();
                tableName = getTableName(region);
                // Region size is the sum of all store file sizes plus memstore data, so unflushed
                // writes count too.
                currentStoreSize = region.getStores().stream().mapToLong(HStore::getStorefilesSize)
                        .sum() + region.getMemStoreDataSize();
                // A table maximum of -1 means unset, so the server-wide fallback applies.
                maxFileSize = region.getTableDescriptor().getMaxFileSize() != -1L ?
                        region.getTableDescriptor().getMaxFileSize() : regionMaxFileSize;
                // A metric is gathered only when the current rule lists it at level "region".
                if(isNeedCollect("region", MetricName.READ_REQUEST_COUNT.getMetricname())) {
                    key = getKey(regionName, MetricName.READ_REQUEST_COUNT.getMetricname());
                    readRequestCount = region.getReadRequestsCount();
                    // The stored total is replaced before subtracting, so the baseline always
                    // moves forward to the latest counter.
                    if (accumulativeRequestCountMap.containsKey(key)) {
                        long accumulativeReadRequestCount = accumulativeRequestCountMap.get(key);
                        accumulativeRequestCountMap.put(key, readRequestCount);
                        readRequestCount -= accumulativeReadRequestCount;
                    } else {
                        accumulativeRequestCountMap.put(key, readRequestCount);
                    }
                    metricModel = new ReportMetricModel(MetricName.READ_REQUEST_COUNT.getMetricname(),
                            readRequestCount, regionName, tableName,
                            region.getRegionInfo().getStartKey(),
                            region.getRegionInfo().getEndKey(), maxFileSize, currentStoreSize);
                    LOG.debug("HotspotMetricWrapperRunnable add report metricModel = {}",
                            metricModel);
                    // The key joins region and metric, so a region's read and write entries never
                    // overwrite each other.
                    presentReportMap.put(key, metricModel);
                }
                if(isNeedCollect("region", MetricName.WRITE_REQUEST_COUNT.getMetricname())) {
                    key = getKey(regionName, MetricName.WRITE_REQUEST_COUNT.getMetricname());
                    writeRequestCount = region.getWriteRequestsCount();
                    if (accumulativeRequestCountMap.containsKey(key)) {
                        long accumulativeWriteRequestCount = accumulativeRequestCountMap.get(key);
                        accumulativeRequestCountMap.put(key, writeRequestCount);
                        writeRequestCount -= accumulativeWriteRequestCount;
                    } else {
                        accumulativeRequestCountMap.put(key, writeRequestCount);
                    }
                    metricModel = new ReportMetricModel(MetricName.WRITE_REQUEST_COUNT.getMetricname(),
                            writeRequestCount, regionName, tableName,
                            region.getRegionInfo().getStartKey(),
                            region.getRegionInfo().getEndKey(), maxFileSize, currentStoreSize);
                    LOG.debug("HotspotMetricWrapperRunnable add report metricModel = {}",
                            metricModel);
                    presentReportMap.put(key, metricModel);
                }
            }
            updateReportMap();
        }

        private void updateReportMap() {
            // The first run only primes the baselines, and later runs send their deltas.
            if (lastReport) {
                reportMetric(presentReportMap);
            } else {
                lastReport = true;
            }
            // Clearing in both branches leaves the map holding only the next run's entries.
            presentReportMap.clear();
        }

        /**
         * Scans the current rule on every call; it returns false when the rule lists no matching
         * level and name, so a rule swapped mid-run affects later checks.
         */
        public boolean isNeedCollect(String metricLevel, String metricName) {
            List<MetricModel> metrics = collectRuleModel.getMetrics();
            Iterator<MetricModel> itor = metrics.iterator();
            boolean isNeed = false;
            MetricModel metricModel = null;
            while (itor.hasNext()) {
                metricModel = itor.next();
                if (metricModel.getMetricLevel().equals(metricLevel)
                        && metricModel.getMetricName().equals(metricName)) {
                    isNeed = true;
                    break;
                }
            }
            return isNeed;
        }
        private String getKey(String regionName, String metricName) {
            return new StringBuilder("region_").append(regionName).append("_metric_")
                    .append(metricName).toString();
        }
    }

    //清除缓存后，更新缓存列表
    private class HotkeyMetricWrapperRunnable implements Runnable {
        /**
         * Each run drains the observer's per-region request maps into these local maps, so a
         * report covers only requests made since the previous run.
         */
        Map<String, RegionRowkeyMetric> allReqMap = new HashMap<>();
        Map<String, RegionRowkeyMetric> writeReqMap = new HashMap<>();
        @Override
        public void run() {
            LOG.debug("Start obtain hostname = {} rowkeyMetrics", serverName.getHostname());
            RowkeyMetricsImpl rowkeyMetrics =
                    (RowkeyMetricsImpl) HotspotRegionServerObserver.getRowkeyMetrics(regionServer);
            // No rowkey metrics are available for this server, so there is nothing to report this
            // period.
            if (rowkeyMetrics == null) {
                return;
            }
            allReqMap.putAll(rowkeyMetrics.getRegionAllReqMap());
            rowkeyMetrics.clearRegionAllReqMap();
            writeReqMap.putAll(rowkeyMetrics.getRegionWriteMap());
            rowkeyMetrics.clearRegionWriteMap();
            LOG.debug("Obtain {} regions all request rowkey metrics in this server.", allReqMap.size());
            List<HotKeyModel> hotKeyList = new ArrayList<>();
            for (Map.Entry<String, RegionRowkeyMetric> rkMetric : allReqMap.entrySet()) {
                String regionName = rkMetric.getKey();
                HotKeyModel hotKeyModel = new HotKeyModel(regionName);
                // Only regions in the all-request map produce entries; a region with no write data
                // is reported as non-sequential.
                if (writeReqMap.containsKey(regionName)) {
                    hotKeyModel.setSequential(writeReqMap.get(regionName).isSequentialWrite());
                } else {
                    hotKeyModel.setSequential(false);
                }
                RegionRowkeyMetricImpl regionRowkeyMetricImpl =
                        (RegionRowkeyMetricImpl) rkMetric.getValue();
                List<RowkeyModel> topKeys = new ArrayList<>();
                // Top rows are rendered with toStringBinary so non-printable bytes stay readable
                // in JSON, each paired with its request count.
                regionRowkeyMetricImpl.calTopRowkeys().forEach((v) ->
                        topKeys.add(new RowkeyModel(Bytes.toStringBinary(v.getFirst()), v.getSecond())));
                hotKeyModel.setTopKeys(topKeys);
                hotKeyList.add(hotKeyModel);
            }
            reportHotKey(hotKeyList);
            // Cleared after reporting so the next run starts with only freshly drained data.
            allReqMap.clear();
            writeReqMap.clear();
            LOG.debug("Parse RowkeyMetrics finished");
        }
    }

    private String getRegionName(HRegion region) {
        RegionInfo regionInfo = region.getRegionInfo();
        if (regionInfo == null) {
            return UNKNOWN;
        }
        return regionInfo.getEncodedName();
    }

    /**
     * Returns "unknown" when the region has no table descriptor, so the report still carries a
     * table field.
     */
    private String getTableName(HRegion region) {
        TableDescriptor tableDesc = region.getTableDescriptor();
        if (tableDesc == null) {
            return UNKNOWN;
        }
        return tableDesc.getTableName().getNameAsString();
    }

    /**
     * Cancels both tasks with interruption and always closes the client. The thread pools are shut
     * down only when the region server itself stops; otherwise they are left running.
     */
    @Override
    public void close(boolean regionServerClose) {
        if (hotspotMetricUpdateTask != null) {
            hotspotMetricUpdateTask.cancel(true);
        }
        if (hotkeyMetricUpdateTask != null) {
            hotkeyMetricUpdateTask.cancel(true);
        }
        //当regionserver彻底停止时，线程池将关闭
        if (regionServerClose && requestExecutor != null) {
            requestExecutor.shutdown();
        }
        if (regionServerClose && rowkeyExecutor != null) {
            rowkeyExecutor.shutdown();
        }
        if (client != null) {
            client.close();
        }
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * This changes nothing unless collection is running and the master has actually moved.
     */
    @Override
    public void refreshMasterAddress() {
        updateMasterAddress();
    }
}
