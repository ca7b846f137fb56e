/*
 * Checks the hotspot calculators and the row key metric collector using hand-built report data.
 * The `metric` and `report` helpers build one region server's report of `readRequestCount` models,
 * and each calculator test reads back the tables and regions it flags. The factory test builds a
 * calculator from a configured class name. The last test feeds row keys into
 * `RegionRowkeyMetricImpl` and checks its top-row and sequential-write results.
 */
package com.huawei.hadoop.hbase.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.hbase.metric.analysis.HotspotCalculatorFactory;
import com.huawei.hadoop.hbase.metric.analysis.MeanBaseCalculator;
import com.huawei.hadoop.hbase.metric.analysis.RegionPeriodReqInfo;
import com.huawei.hadoop.hbase.metric.analysis.StandardDeviationCalculator;
import com.huawei.hadoop.hbase.metric.model.ReportMetricModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.regionserver.hotspot.RegionRowkeyMetricImpl;
import org.apache.hadoop.hbase.regionserver.hotspot.RowkeyRequest;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.junit.Test;

/**
 * Rules of the calculators (default thresholds: no controller configuration, 60 s period) and of
 * the collector's row key statistics.
 */
public class HotspotRulesTest {

  /**
   * The count is perSecond times 60, matching the 60 s period, so a calculator that divides by the
   * period gets perSecond back; for example, 20000/s is stored as 1,200,000. The end key is the
   * region name plus "z", so it sorts after the start key.
   */
  private static ReportMetricModel metric(String table, String region, long perSecond) {
    return new ReportMetricModel("readRequestCount", perSecond * 60, region, table,
        Bytes.toBytes(region), Bytes.toBytes(region + "z"), 10L << 30, 0L);
  }

  /**
   * Wraps the metrics into a one-entry map under the single server key "rs1,16020", which is the
   * shape both calculators take.
   */
  private static Map<String, List<ReportMetricModel>> report(ReportMetricModel... metrics) {
    List<ReportMetricModel> list = new ArrayList<>();
    Collections.addAll(list, metrics);
    return Collections.singletonMap("rs1,16020", list);
  }

  @Test
  public void meanBaseCalculatorFlagsRegionsAboveRegionThresholdAndRatio() {
    // Region a at 20000/s is far above its neighbours b and c at 10/s and above the region
    // threshold, so it is flagged; b and c are not.
    Map<String, Map<String, RegionPeriodReqInfo>> hot = new MeanBaseCalculator()
        .calcRegionHotspotByTable(report(metric("t", "a", 20000), metric("t", "b", 10),
            metric("t", "c", 10), metric("u", "d", 9999)));
    // u: a lone region below the region threshold (10000/s)
    assertEquals(Collections.singleton("t"), hot.keySet());
    assertEquals(Collections.singleton("a"), hot.get("t").keySet());
  }

  @Test
  public void standardDeviationCalculatorTestsRegionsAgainstRegionThreshold() {
    // Twenty regions at 100/s form a flat baseline, so a single far-off region stands out against
    // the deviation.
    List<ReportMetricModel> metrics = new ArrayList<>();
    for (int i = 0; i < 20; i++) {
      metrics.add(metric("t", "r" + i, 100));
    }
    // above the region threshold (10000/s), below the server threshold (20000/s)
    metrics.add(metric("t", "hot", 15000));
    Map<String, Map<String, RegionPeriodReqInfo>> hot = new StandardDeviationCalculator()
        .calcRegionHotspotByTable(report(metrics.toArray(new ReportMetricModel[0])));
    assertEquals(Collections.singleton("hot"), hot.get("t").keySet());
  }

  @Test
  public void factoryBuildsConfiguredCalculatorOrDefault() {
    // Passing false loads no default resources, so only the key set below decides the calculator.
    Configuration conf = new Configuration(false);
    conf.set("hbase.metric.hotspot.calculator", StandardDeviationCalculator.class.getName());
    assertTrue(HotspotCalculatorFactory.createHotspotCalculator(conf)
        instanceof StandardDeviationCalculator);
    // A class name that cannot be loaded makes the factory fall back to `MeanBaseCalculator`
    // instead of failing.
    conf.set("hbase.metric.hotspot.calculator", "no.such.Calculator");
    assertTrue(HotspotCalculatorFactory.createHotspotCalculator(conf)
        instanceof MeanBaseCalculator);
  }

  @Test
  public void rowkeyMetricKeepsTopTwoRowsAndDetectsSequentialWrites() {
    RegionRowkeyMetricImpl all = new RegionRowkeyMetricImpl(RowkeyRequest.Type.ALL);
    // Across these eight requests, "a" is counted 5 times, "b" twice and "c" once.
    for (String row : new String[] {"a", "a", "a", "b", "b", "c", "a", "a"}) {
      all.addRowKeyRequest(Bytes.toBytes(row));
    }
    List<Pair<byte[], Long>> top = all.calTopRowkeys();
    // Only the two busiest rows are kept. The asserts show that index 0 is "b" (2) and index 1 is
    // "a" (5), so the smaller count comes first.
    assertEquals(2, top.size());
    assertEquals("b", Bytes.toString(top.get(0).getFirst()));
    assertEquals(5L, (long) top.get(1).getSecond());
    assertFalse(all.isSequentialWrite());

    RegionRowkeyMetricImpl ascending = new RegionRowkeyMetricImpl(RowkeyRequest.Type.WRITE);
    RegionRowkeyMetricImpl mixed = new RegionRowkeyMetricImpl(RowkeyRequest.Type.WRITE);
    // `ascending` gets 00000 to 00199 in order. `mixed` takes even i as is but replaces each odd i
    // with 1000 - i (999, 997, ...), so its keys jump up and down.
    for (int i = 0; i < 200; i++) {
      ascending.addRowKeyRequest(Bytes.toBytes(String.format("%05d", i)));
      mixed.addRowKeyRequest(Bytes.toBytes(String.format("%05d", i % 2 == 0 ? i : 1000 - i)));
    }
    assertTrue(ascending.isSequentialWrite());
    assertFalse(mixed.isSequentialWrite());
  }
}
