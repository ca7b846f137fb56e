/*
 * Acts on the hotspots found by HotspotAnalyzer by moving, splitting or marking HBase regions
 * through the Admin API, once per scheduled cycle. run reads the latest HotspotResult, makes sure
 * a shared connection and Admin exist, and optionally loads RegionServer groups. It then passes
 * control to handleHotSpot, which tries the server-level path first. That path is getMovePlan,
 * then executeMovePlan, then either a move or a split. If that path leaves the hotspot unhandled,
 * a table-level path marks or splits one hot region. Each action is recorded in MetricServlet and
 * time-stamped in a static map, so the same region is not acted on again for three cycles.
 */
package com.huawei.hadoop.hbase.metric.handle;

import com.huawei.hadoop.hbase.metric.HMetricController;
import com.huawei.hadoop.hbase.metric.MetricControllerConstants;
import com.huawei.hadoop.hbase.metric.MetricServlet;
import com.huawei.hadoop.hbase.metric.analysis.CalculationResult;
import com.huawei.hadoop.hbase.metric.analysis.HotspotAnalyzer;
import com.huawei.hadoop.hbase.metric.analysis.HotspotResult;
import com.huawei.hadoop.hbase.metric.analysis.MeanBaseCalculator;
import com.huawei.hadoop.hbase.metric.analysis.PeriodRequestInfo;
import com.huawei.hadoop.hbase.metric.analysis.RegionPeriodReqInfo;
import com.huawei.hadoop.hbase.metric.model.RegionHotInfo;
import com.huawei.hadoop.hbase.metric.util.MetricUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.UnknownRegionException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.net.Address;
import org.apache.hadoop.hbase.rsgroup.RSGroupAdmin;
import org.apache.hadoop.hbase.rsgroup.RSGroupAdminClient;
import org.apache.hadoop.hbase.rsgroup.RSGroupInfo;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hbase.thirdparty.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.hbase.HotRegionAdmin;

/**
 * Configuration-derived values, the connection, the Admin and the handled-region map are static,
 * so every caller shares them. The constructor is private, so getInstance is the only way to
 * obtain an instance.
 */
public class HotSpotHandler implements Runnable {
    /**
     * Action labels for the healed-region records; the methods below pass the same words to
     * addHealedRegion as literals.
     */
    public static final String MOVE_ACTION = "move";
    public static final String SPLIT_ACTION = "split";
    public static final String ISOLATE_ACTION = "isolate";
    /**
     * Number of analysis intervals during which a region that was just acted on is skipped. With
     * the default 60 s interval the window is 3 * 60 * 1000 = 180000 ms.
     */
    public static final long HANDLE_VALID_CYCLE = 3L;
    /**
     * Storefile-size to max-file-size ratio below which a region counts as too small to split. The
     * constructor sets it from hbase.metric.handler.split.min.usage.ratio.
     */
    public static float minSpaceUsageRatioToSplit;
    private static final Logger LOG = LoggerFactory.getLogger(HotSpotHandler.class);
    private static HotSpotHandler instance;
    private static MetricServlet metricServlet;
    private static Connection conn;
    /**
     * Read once when the class loads. run, replaceLast and setColdestRegion use this copy, while
     * init and the constructor fetch the configuration again and handle null themselves.
     */
    private static final Configuration conf = HMetricController.getConf();
    private static Admin admin;
    private static int handleInterval;
    private static final int DEFAULT_HANDLER_INTERVAL_SEC = 60;
    /**
     * Region name mapped to the millisecond time of its last move, split or mark. Entries are
     * checked against the 3-cycle window and pruned at the end of each run.
     */
    private static final Map<String, Long> HOT_REGION_HANDLE_TIMEMAP = new HashMap<>();
    /**
     * Reset to false at the start of each server-level pass. executeMovePlan sets it once a move
     * or split has been issued, and it decides whether the table-level path still runs.
     */
    private boolean isRSLevelHotspotHandled;

    /**
     * Lazily builds the single instance under the class lock. The first call also loads
     * handleInterval, metricServlet and minSpaceUsageRatioToSplit into the static fields.
     */
    public static synchronized HotSpotHandler getInstance() throws IOException {
        if (HotSpotHandler.instance == null) {
            HotSpotHandler.instance = new HotSpotHandler();
        }
        return HotSpotHandler.instance;
    }


    /**
     * Creates the connection only when none exists, and the Admin only when it is null. It is safe
     * to call on every cycle, a failed attempt is retried on the next run, and an Admin set
     * through setAdmin is kept.
     */
    public static synchronized void init() throws IOException {
        if (HotSpotHandler.conn == null) {
            Configuration conf = HMetricController.getConf();
            if (conf == null) {
                LOG.error("Get Configuration Failed, HMetricController.getConf() is null.");
                throw new IOException("HMetricController.getConf() is null.");
            }
            HotSpotHandler.conn = ConnectionFactory.createConnection(conf);
        }
        if (HotSpotHandler.admin == null && HotSpotHandler.conn != null) {
            HotSpotHandler.admin = HotSpotHandler.conn.getAdmin();
        }
    }

    /**
     * The interval comes from the constructor, which has already run because start can only be
     * called on an instance obtained from getInstance.
     */
    public void start() throws IOException {
        LOG.info("Start hotspot-handler.");
        ScheduledExecutorService hotSpotHandler = Executors.newSingleThreadScheduledExecutor((new ThreadFactoryBuilder())
                .setNameFormat("hotspot-handler").setDaemon(true)
                .setUncaughtExceptionHandler(Threads.LOGGING_EXCEPTION_HANDLER).build());
        // Runs immediately and then every handleInterval seconds on one daemon thread, so cycles
        // never overlap. An uncaught exception is logged by the thread factory's handler.
        hotSpotHandler.scheduleAtFixedRate(getInstance(), 0L, handleInterval, TimeUnit.SECONDS);
    }

    /**
     * Does nothing when there is no hotspot, or when the connection or group listing fails; the
     * next scheduled cycle tries again. rsGroupInfos stays null unless there is a server hotspot
     * and the rsgroup endpoint is among the master coprocessors. In that case
     * handleServerLevelHotspot treats the whole cluster as one pool.
     */
    @Override
    public void run() {
        LOG.info("Start to handle hotspot.");
        HotspotResult hotspotResult = HotspotAnalyzer.getInstance().getHotspotResult();
        if (hotspotResult == null || !hotspotResult.isExistHotspot()) {
            LOG.debug("No hotspots to deal with.");
            return;
        }
        try {
            HotSpotHandler.init();
        } catch (Throwable e) {
            LOG.error("Failed to create connection and admin.", e);
            return;
        }
        List<RSGroupInfo> rsGroupInfos = null;
        String masterCoprocessor = conf.get("hbase.coprocessor.master.classes");
        if (hotspotResult.isExistServerHotspot() && masterCoprocessor != null && masterCoprocessor.contains("org.apache.hadoop.hbase.rsgroup.RSGroupAdminEndpoint")) {
            try {
                RSGroupAdmin rsGroupAdmin = new RSGroupAdminClient(conn);
                rsGroupInfos = rsGroupAdmin.listRSGroups();
                LOG.debug("rsGroupInfos:{}", rsGroupInfos.toString());
            } catch (Throwable e) {
                LOG.error("Get RS Groups Failed.", e);
                return;
            }
        }
        // Region candidates for the table-level path come from the servlet, not from the
        // HotspotResult.
        List<RegionHotInfo> regionHotInfos = MetricServlet.getInstance().getHotRegionInfos();
        handleHotSpot(hotspotResult, rsGroupInfos, regionHotInfos);
        // Pruning runs after handling, so regions stamped during this cycle stay in the map.
        cleanHotRegionHandleTimeMap();
        LOG.info("End handle hotspot");
    }

    /**
     * Server-level handling comes first. The table-level path runs only if that found no server
     * hotspot or left isRSLevelHotspotHandled false. Any Throwable is logged so the scheduled task
     * keeps running.
     */
    public void handleHotSpot(HotspotResult hotspotResult, List<RSGroupInfo> rsGroupInfos, List<RegionHotInfo> regionHotInfos) {
        try {
            LOG.debug("{}", hotspotResult);
            if (hotspotResult.isExistServerHotspot()) {
                this.isRSLevelHotspotHandled = false;
                LOG.info("Start process RegionServer Level Hotspot.");
                Map<String, Map<String, RegionPeriodReqInfo>> rsHotspot = hotspotResult.getRegionServerHotspot();
                Map<String, Map<String, RegionPeriodReqInfo>> serverRegionReqInfoMap = HotspotAnalyzer.getInstance().getServerRegionReqInfoMap();
                Map<String, PeriodRequestInfo> serverReqMap = HotspotAnalyzer.getInstance().getServerReqMap();
                // The static metricServlet set in the constructor is passed, so the servlet
                // instance is the one captured when the singleton was created.
                handleServerLevelHotspot(HotSpotHandler.metricServlet, rsHotspot,
                        rsGroupInfos, serverRegionReqInfoMap, serverReqMap);
                if (this.isRSLevelHotspotHandled) {
                    return;
                }
                LOG.info("RS level hotspot exists but could not be handled, checking table level hotspot");
            }
            if (hotspotResult.isExistRegionHotspotByTable()) {
                LOG.info("Start mark or split hot region.");
                long currentTimestamp = System.currentTimeMillis();
                // Only one region is acted on per cycle. The first candidate that is neither a
                // system table nor inside its 3-cycle window is marked or split, and then the
                // method returns.
                for (RegionHotInfo regionHotInfo : regionHotInfos) {
                    if (TableName.valueOf(regionHotInfo.getTableName()).isSystemTable()) {
                        LOG.info("Skip {} because it belongs to the system table.", regionHotInfo.getRegionName());
                        continue;
                    }
                    if (HOT_REGION_HANDLE_TIMEMAP.containsKey(regionHotInfo.getRegionName())
                            && (currentTimestamp - HOT_REGION_HANDLE_TIMEMAP.get(regionHotInfo.getRegionName())) < HANDLE_VALID_CYCLE * handleInterval * 1000) {
                        LOG.info("Skip {} because it's handled in {} cycles.", regionHotInfo.getRegionName(), HANDLE_VALID_CYCLE);
                        continue;
                    }
                    // Marking is chosen instead of splitting in these cases: a single hot key,
                    // which a split cannot separate; a sequential-write pattern; the table's last
                    // region; or a region small relative to its max file size.
                    if (regionHotInfo.getHotKeyType().equals(RegionHotInfo.HotKeyType.SINGLE_KEY)
                            || regionHotInfo.getHotKeyType().equals(RegionHotInfo.HotKeyType.SEQUENTIAL_WRITE)
                            || isLastRegionOfTableAndNotOnlyOne(regionHotInfo)
                            || isRegionSizeLessThanThreshold(regionHotInfo)) {
                        markHotRegion(HotSpotHandler.metricServlet, regionHotInfo);
                        return;
                    }
                    splitHotRegion(HotSpotHandler.metricServlet, regionHotInfo);
                    return;
                }
            }
        } catch (Throwable e) {
            LOG.error("Failed to handle hotspot.", e);
        }
    }

    /**
     * HBase uses an empty end key for a table's last region and an empty start key for its first.
     * For example, start "m" with an empty end gives true, while both keys empty (a one-region
     * table) gives false.
     */
    private static boolean isLastRegionOfTableAndNotOnlyOne(RegionHotInfo regionHotInfo) throws IOException {
        byte[] regionEndKey = regionHotInfo.getRegionEndKey();
        byte[] regionStartKey = regionHotInfo.getRegionStartKey();
        return (regionEndKey == null || regionEndKey.length == 0) && regionStartKey != null && regionStartKey.length != 0;
    }

    /**
     * The float cast keeps the ratio fractional. For example, 2 GB of a 10 GB max is 0.2, so with
     * a configured ratio of 0.5 the region is marked rather than split.
     */
    private static boolean isRegionSizeLessThanThreshold(RegionHotInfo regionHotInfo) throws IOException {
        return (float) regionHotInfo.getStoreFileSize() / regionHotInfo.getMaxFileSize() < HotSpotHandler.minSpaceUsageRatioToSplit;
    }

    /**
     * Same test as the RegionHotInfo overload, taking raw keys from a MovePlan.
     */
    private static boolean isLastRegionOfTableAndNotOnlyOne(byte[] regionStartKey, byte[] regionEndKey) throws IOException {
        return (regionEndKey == null || regionEndKey.length == 0) && regionStartKey != null && regionStartKey.length != 0;
    }

    /**
     * Same ratio test as above, taking the sizes stored in a MovePlan.
     */
    private static boolean isRegionSizeLessThanThreshold(long storeFileSize, long maxFileSize) throws IOException {
        return ((float) storeFileSize / maxFileSize < HotSpotHandler.minSpaceUsageRatioToSplit);
    }

    private HotSpotHandler() {
        Configuration conf = HMetricController.getConf();
        // Falls back to 60 s and to the constants' defaults when no configuration is available
        // yet.
        HotSpotHandler.handleInterval = conf == null ? DEFAULT_HANDLER_INTERVAL_SEC : conf.getInt("hbase.metric.controller.analysis.period", DEFAULT_HANDLER_INTERVAL_SEC);
        HotSpotHandler.metricServlet = MetricServlet.getInstance();
        HotSpotHandler.minSpaceUsageRatioToSplit = conf == null ? MetricControllerConstants.DEFAULT_MIN_SPACE_USAGE_RATIO_TO_SPLIT : conf.getFloat("hbase.metric.handler.split.min.usage.ratio", MetricControllerConstants.DEFAULT_MIN_SPACE_USAGE_RATIO_TO_SPLIT);
    }

    /**
     * toBytesBinary turns the printable region name back into bytes, reversing toStringBinary
     * escapes. The servlet record and the time stamp are written only after the mark call
     * succeeds, so a failed mark can be retried on the next cycle.
     */
    private void markHotRegion(MetricServlet metricServlet, RegionHotInfo regionHotInfo) {
        try {
            HotRegionAdmin.markHotRegion(HotSpotHandler.admin, Bytes.toBytesBinary(regionHotInfo.getRegionName()));
            metricServlet.addHealedRegion("isolate", regionHotInfo.getTableName() + "," + regionHotInfo.getRegionName());
            HOT_REGION_HANDLE_TIMEMAP.put(regionHotInfo.getRegionName(), System.currentTimeMillis());
            LOG.info("Marked {} as hot region.", regionHotInfo.getRegionName());
        } catch (IOException e) {
            LOG.error("Failed to mark {} as hot region.", regionHotInfo.getRegionName(), e);
        }
    }


    private void splitHotRegion(MetricServlet metricServlet, RegionHotInfo regionHotInfo) {
        try {


            byte[] splitPoint = null;
            List<byte[]> topKeys = regionHotInfo.getTopKeys();
            // With two or more top keys, the list held by regionHotInfo is sorted in place and the
            // split point is the midpoint between the two smallest keys. Bytes.split(a, b, 1)
            // returns {a, mid, b}, so for "b" and "d" index 1 is "c".
            if (topKeys != null && topKeys.size() > 1) {
                topKeys.sort(Bytes.BYTES_COMPARATOR);
                splitPoint = Bytes.split(topKeys.get(0), topKeys.get(1), 1)[1];
                HotSpotHandler.admin.splitRegionAsync(Bytes.toBytesBinary(regionHotInfo.getRegionName()), splitPoint);
            } else {
                // Without enough top keys, let the region choose its own split point
                HotSpotHandler.admin.splitRegionAsync(Bytes.toBytesBinary(regionHotInfo.getRegionName()));
            }
            LOG.info("Split region: {}, splitKey: {}.", regionHotInfo.getRegionName(), Bytes.toStringBinary(splitPoint));
            metricServlet.addHealedRegion("split", regionHotInfo.getTableName() + "," + regionHotInfo.getRegionName());
            HOT_REGION_HANDLE_TIMEMAP.put(regionHotInfo.getRegionName(), System.currentTimeMillis());
        } catch (UnknownRegionException unknownRegionException) {
            LOG.debug("Unknown Region {}", regionHotInfo.getRegionName());
        } catch (IOException e) {
            LOG.error("Failed to split region {}.", regionHotInfo.getRegionName(), e);
        }
    }

    /**
     * Both branches use the live server list fetched here to resolve the names in a plan into
     * ServerName objects. In the ungrouped branch an invalid plan returns early, leaving
     * isRSLevelHotspotHandled false.
     */
    public void handleServerLevelHotspot(MetricServlet metricServlet,
                                         Map<String, Map<String, RegionPeriodReqInfo>> rsHotspot,
                                         List<RSGroupInfo> rsGroupInfos,
                                         Map<String, Map<String, RegionPeriodReqInfo>> serverRegionReqInfoMap,
                                         Map<String, PeriodRequestInfo> serverReqMap) {
        try {
            Collection<ServerName> serverNames = HotSpotHandler.admin.getRegionServers();
            MovePlan movePlan;
            if (rsGroupInfos == null) {

                movePlan = getMovePlan(rsHotspot, serverRegionReqInfoMap, serverReqMap);
                if (movePlan.isInvalid()) {
                    LOG.warn("MovePlan is invalid :{}", movePlan);
                    return;
                }
                LOG.info("MovePlan: {}.", movePlan);
                executeMovePlan(metricServlet, serverNames, movePlan);
            } else {
                // Each RS group is planned and executed on its own, so several groups can each
                // move or split in one cycle. A group with an invalid plan is skipped and the
                // remaining groups are still processed.
                for (RSGroupInfo rsGroupInfo : rsGroupInfos) {
                    // Per-group subsets of the three maps, keyed the same way as the analyzer's
                    // maps. Because getMovePlan then only sees this group's servers, the coldest
                    // target is always chosen from the same group.
                    Map<String, Map<String, RegionPeriodReqInfo>> oneRsGroupHotspot = new ConcurrentHashMap<>();
                    Map<String, Map<String, RegionPeriodReqInfo>> oneServerRegionReqInfoMap = new ConcurrentHashMap<>();
                    Map<String, PeriodRequestInfo> oneServerReqMap = new ConcurrentHashMap<>();
                    for (Address address : rsGroupInfo.getServers()) {
                        // The group's Address is lowercased and normalized to the analyzer's
                        // "host,port" key form, for example "node1:16020" becomes "node1,16020".
                        String serverName = replaceLast(address.toString().toLowerCase(Locale.ROOT));
                        Map<String, RegionPeriodReqInfo> serverRegionRequestsMap = serverRegionReqInfoMap.get(serverName);
                        if (serverRegionRequestsMap == null) {
                            LOG.info("Server '{}' in RSGroup '{}' has not reported any metrics, skipping server", serverName, rsGroupInfo.getName());
                            continue;
                        }
                        oneServerRegionReqInfoMap.put(serverName, serverRegionReqInfoMap.get(serverName));
                        oneServerReqMap.put(serverName, serverReqMap.get(serverName));
                        if (rsHotspot.containsKey(serverName)) {

                            oneRsGroupHotspot.put(serverName, rsHotspot.get(serverName));
                        }
                    }

                    movePlan = getMovePlan(oneRsGroupHotspot, oneServerRegionReqInfoMap, oneServerReqMap);
                    if (movePlan.isInvalid()) {
                        LOG.warn("MovePlan is invalid :{}", movePlan);
                        continue;
                    }
                    LOG.info("In {}, MovePlan: {}.", rsGroupInfo.getName(), movePlan);
                    executeMovePlan(metricServlet, serverNames, movePlan);
                }
            }
        } catch (IOException e) {
            LOG.error("Failed to move the hottest region on the hottest RegionServer to the coldest RegionServer in same RSGroup.", e);
        }
    }

    // Turns "host:port" into "host,port"; with IP naming enabled, also strips the brackets of IPv6 addresses
    private String replaceLast(String str) {
        // The last colon is the one replaced so that colons inside an IPv6 address are left
        // intact. The input must contain a colon: with none, replace receives a start of -1 and
        // throws.
        StringBuilder sb = new StringBuilder(str);
        sb.replace(str.lastIndexOf(':'), str.lastIndexOf(':') + 1, ",");
        if (conf.getBoolean("hbase.server.useip.enabled", false) && str.contains("[") && str.contains("]")) {
            sb.deleteCharAt(sb.indexOf("[")).deleteCharAt(sb.indexOf("]"));
        }
        return sb.toString();
    }

    /**
     * An unsplit plan becomes a move, and the flag is set after the move method returns. A split
     * plan is dropped, with the flag left false so the table-level path runs, when the hottest
     * region is small or is its table's last region. Otherwise that region is split at a point
     * chosen by HBase.
     */
    private void executeMovePlan(MetricServlet metricServlet, Collection<ServerName> serverNames, MovePlan movePlan) throws IOException {
        if (!movePlan.isShouldSplit()) {
            moveHottestRegionToColdestRS(metricServlet, serverNames, movePlan);

            this.isRSLevelHotspotHandled = true;
            return;
        }
        if (isRegionSizeLessThanThreshold(movePlan.getHottestRegionStoreFileSize(), movePlan.getHottestRegionMaxFileSize())
                || isLastRegionOfTableAndNotOnlyOne(movePlan.getHottestRegionStartKey(), movePlan.getHottestRegionEndKey())) {
            LOG.warn("Splitting hot region {} will create too many small regions, skipping handling RS level hotspot", movePlan.getHottestRegion());
            return;
        }
        HotSpotHandler.admin.splitRegionAsync(Bytes.toBytesBinary(movePlan.getHottestRegion()));
        metricServlet.addHealedRegion("split", movePlan.getHottestRegionTable() + "," + movePlan.getHottestRegion());
        // The time stamp is keyed by the plan's hottest-region key, which is what getMovePlan set
        // from the hotspot map entry.
        HOT_REGION_HANDLE_TIMEMAP.put(movePlan.getHottestRegion(), System.currentTimeMillis());
        LOG.info("Split region {} because moving cannot eliminate the hotspot.", movePlan.getHottestRegion());

        this.isRSLevelHotspotHandled = true;
    }

    /**
     * Both plan server names are compared with MetricUtils.getServerIdentification of each live
     * ServerName. If either has no match, nothing is moved.
     */
    private void moveHottestRegionToColdestRS(MetricServlet metricServlet, Collection<ServerName> serverNames, MovePlan movePlan) {
        String hotRegionServer = movePlan.getHotRegionServer();
        String hottestRegion = movePlan.getHottestRegion();
        String hottestRegionTable = movePlan.getHottestRegionTable();
        String coldestRS = movePlan.getColdestRegionServer();
        Optional<ServerName> currentRSName = serverNames.stream().filter(serverName ->
                MetricUtils.getServerIdentification(serverName.toString()).equals(hotRegionServer)).findAny();
        Optional<ServerName> coldestRSName = serverNames.stream().filter(serverName ->
                MetricUtils.getServerIdentification(serverName.toString()).equals(coldestRS)).findAny();
        byte[] hottestRegionEncodedName = Bytes.toBytesBinary(hottestRegion);
        try {
            if (!coldestRSName.isPresent() || !currentRSName.isPresent()) {
                LOG.warn("No one in the live regionserver matches the hotRegionServer {} and coldestRS {}.", hotRegionServer, coldestRS);
                return;
            }
            // The hottest region is moved and recorded first. If the return move below throws, the
            // first move still stands and is recorded.
            HotSpotHandler.admin.move(hottestRegionEncodedName, coldestRSName.get());
            metricServlet.addHealedRegion("move", hottestRegionTable + "," + hottestRegion);
            HOT_REGION_HANDLE_TIMEMAP.put(hottestRegion, System.currentTimeMillis());
            LOG.info("Moved {} to {} from {}.", hottestRegion, coldestRSName.get(), currentRSName.get());
            // A coldest region is present only if setColdestRegion found one. It is moved to the
            // hot server so the two servers swap load instead of the cold one only gaining.
            if (!movePlan.getColdestRegion().isEmpty()) {
                String coldestRegion = movePlan.getColdestRegion();
                byte[] coldestRegionEncodedName = Bytes.toBytesBinary(coldestRegion);
                HotSpotHandler.admin.move(coldestRegionEncodedName, currentRSName.get());
                LOG.info("Moved {} to {} from {}.", coldestRegion, currentRSName.get(), coldestRSName.get());
            }
        } catch (UnknownRegionException unknownRegionException) {
            LOG.warn("Failed to execute move plan.", unknownRegionException);
        } catch (IOException e) {
            LOG.error("Failed to execute move plan.", e);
        }
    }

    /**
     * Builds the plan step by step and returns it early, partly filled, at each failure. The steps
     * are: pick the hot server, pick its busiest region, skip system tables and recently handled
     * regions, pick the least-loaded non-hot server, pick the region to swap back, then decide
     * between moving and splitting.
     */
    private MovePlan getMovePlan(Map<String, Map<String, RegionPeriodReqInfo>> rsHotspot,
                                 Map<String, Map<String, RegionPeriodReqInfo>> serverRegionReqInfoMap,
                                 Map<String, PeriodRequestInfo> serverReqMap) {
        MovePlan movePlan = new MovePlan();
        if (rsHotspot.isEmpty()) {
            LOG.warn("RegionServer Hotspot is empty.");
            return movePlan;
        }
        LOG.info("RegionServer Hotspot:{}", rsHotspot.keySet());
        LOG.info("RegionServer in serverRegionReqInfoMap:{}", serverRegionReqInfoMap.keySet());
        LOG.info("RegionServer in serverReqMap:{}", serverReqMap.keySet());
        // The hot server is the first key in the map's iteration order, not necessarily the
        // hottest one.
        String hotRS = rsHotspot.keySet().iterator().next();
        movePlan.setHotRegionServer(hotRS);
        Map<String, RegionPeriodReqInfo> hotRSPeriodReqInfo = rsHotspot.getOrDefault(hotRS, new HashMap<>());
        // The busiest region is the entry with the highest request count on that server. An empty
        // inner map yields no entry and an early return.
        Optional<Map.Entry<String, RegionPeriodReqInfo>> hottestRegionMap = hotRSPeriodReqInfo.entrySet().stream().max(Comparator.comparingLong(o -> o.getValue().getRequestCount()));
        if (!hottestRegionMap.isPresent()) {
            LOG.warn("Get hottest region failed.");
            return movePlan;
        }
        Map.Entry<String, RegionPeriodReqInfo> hottestRegion = hottestRegionMap.get();
        if(TableName.valueOf(hottestRegion.getValue().getTableName()).isSystemTable()){
            LOG.info("Skip {} because it belongs to the system table.", hottestRegion.getValue().getRegionName());
             return movePlan;
        }
        if(HOT_REGION_HANDLE_TIMEMAP.containsKey(hottestRegion.getValue().getRegionName())
                && (System.currentTimeMillis() - HOT_REGION_HANDLE_TIMEMAP.get(hottestRegion.getValue().getRegionName())) < HANDLE_VALID_CYCLE * handleInterval * 1000){
            LOG.info("Skip {} because it's handled in {} cycles.", hottestRegion.getValue().getRegionName(), HANDLE_VALID_CYCLE);
            return movePlan;
        }
        movePlan.setHottestRegion(hottestRegion.getKey());
        movePlan.setHottestRegionTable(hottestRegion.getValue().getTableName());
        movePlan.setHottestRegionMaxFileSize(hottestRegion.getValue().getMaxFileSize());
        movePlan.setHottestRegionStoreFileSize(hottestRegion.getValue().getStoreFileSize());
        movePlan.setHottestRegionStartKey(hottestRegion.getValue().getRegionStartKey());
        movePlan.setHottestRegionEndKey(hottestRegion.getValue().getRegionEndKey());
        // Only servers outside rsHotspot are candidates, so a hot server is never the target.
        // Pair::new leaves both halves null, which the next check treats the same as a target
        // server with no region map.
        Optional<PeriodRequestInfo> coldestRSInfo = serverReqMap.values().stream().filter(info -> !rsHotspot.containsKey(info.getServerName())).min(Comparator.comparingLong(PeriodRequestInfo::getRequestCount));
        Pair<String, Map<String, RegionPeriodReqInfo>> coldestRSPair = coldestRSInfo.map(info -> new Pair<>(info.getServerName(), serverRegionReqInfoMap.get(info.getServerName()))).orElseGet(Pair::new);
        if (coldestRSPair.getFirst() == null || coldestRSPair.getSecond() == null) {
            LOG.warn("ColdestRSMap is incorrect.");
            return movePlan;
        }
        movePlan.setColdestRegionServer(coldestRSPair.getFirst());
        setColdestRegion(movePlan, hottestRegion, coldestRSPair);
        // Decided only after the coldest server and the swap-back region are set.
        if (shouldSplit(serverReqMap, hottestRegion, movePlan)) {
            movePlan.setShouldSplit(true);
        }
        return movePlan;
    }

    // Simulates the move and checks whether the coldest server would become a hotspot itself
    private boolean shouldSplit(Map<String, PeriodRequestInfo> serverReqMap, Map.Entry<String, RegionPeriodReqInfo> hottestRegion, MovePlan movePlan) {
        // Applies the planned move to the request totals of the two servers' entries and repoints
        // the region's server name. It then asks MeanBaseCalculator whether the target would
        // become a hotspot among all servers in the map. For example, totals of 100, 40 and 10,
        // with a 60-request hottest region on the first server, become 40, 40 and 70, and the
        // server at 70 is the one tested.
        serverReqMap.get(movePlan.getHotRegionServer()).reduceRequestCount(hottestRegion.getValue());
        hottestRegion.getValue().setServerName(movePlan.getColdestRegionServer());
        serverReqMap.get(movePlan.getColdestRegionServer()).addRequestCount(hottestRegion.getValue());
        PeriodRequestInfo newInfo = serverReqMap.get(movePlan.getColdestRegionServer());
        CalculationResult calResult = new CalculationResult(new CopyOnWriteArrayList<>(serverReqMap.values()));
        return MeanBaseCalculator.isHotspot(newInfo, calResult, false);
    }

    /**
     * With hbase.master.loadbalance.bytable set, only a region of the hottest region's table
     * qualifies. If the target server has none, no coldest region is set and the move is one-way.
     * Otherwise the least-requested region from a non-system table is chosen.
     */
    private void setColdestRegion(MovePlan movePlan, Map.Entry<String, RegionPeriodReqInfo> hottestRegion,
                                  Pair<String, Map<String, RegionPeriodReqInfo>> coldestRSPair) {
        boolean isByTable = conf.getBoolean("hbase.master.loadbalance.bytable", false);
        Map<String, RegionPeriodReqInfo> regionPeriodReqInfoMap = coldestRSPair.getSecond();
        if (isByTable) {
            if (regionPeriodReqInfoMap.values().stream().anyMatch(o -> o.getTableName().equals(hottestRegion.getValue().getTableName()))) {
                Optional<RegionPeriodReqInfo> coldestRegion = regionPeriodReqInfoMap.values().stream().filter(o ->
                        o.getTableName().equals(hottestRegion.getValue().getTableName())).min(Comparator.comparingLong(PeriodRequestInfo::getRequestCount));
                if (!coldestRegion.isPresent()) {
                    LOG.warn("Get coldest region of same table failed");
                    return;
                }
                movePlan.setColdestRegion(coldestRegion.get().getRegionName());
            }
        } else {
            Optional<RegionPeriodReqInfo> coldestRegion = regionPeriodReqInfoMap.values().stream().filter(info -> !TableName.valueOf(info.getTableName()).isSystemTable()).min(Comparator.comparingLong(PeriodRequestInfo::getRequestCount));
            if (!coldestRegion.isPresent()) {
                LOG.warn("Get coldest region failed");
                return;
            }
            movePlan.setColdestRegion(coldestRegion.get().getRegionName());
        }
    }

    /**
     * Removes regions whose last action is older than the 3-cycle window, so the map holds only
     * regions still being held back.
     */
    private void cleanHotRegionHandleTimeMap(){
        long currentTime = System.currentTimeMillis();
        HOT_REGION_HANDLE_TIMEMAP.entrySet().removeIf(item -> (currentTime - item.getValue()) > HANDLE_VALID_CYCLE * handleInterval * 1000);
    }

    /**
     * Replaces the shared Admin used by every action. init keeps this value because it only
     * creates an Admin when the field is null.
     */
    public static void setAdmin(Admin admin) {
        HotSpotHandler.admin = admin;
    }
}
