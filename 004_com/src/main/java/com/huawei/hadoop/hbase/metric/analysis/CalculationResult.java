/*
 * Summarises a list of request records: the total, integer mean and population standard deviation
 * of their request counts, plus the same figures with the highest record left out. Per-second
 * thresholds are derived by dividing by the analyzer's analysis period. All statistics are
 * computed once in the constructor and the fields only hold them afterwards. The constructor sorts
 * the caller's list in place and, with two or more items, removes the highest one from it.
 */
package com.huawei.hadoop.hbase.metric.analysis;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 说明:输入数据集合计算结果
 */
public class CalculationResult {
    private final long sumValue;

    /**
     * Stays 0 for an empty list, as do the other derived values, and highestRequestInfo then stays
     * null.
     */
    private long meanValue = 0L;

    private long stdDev = 0L;

    private final int objectNums;

    private long meanValueWithoutHighest = 0L;

    private long stdDevWithoutHighest = 0L;

    private long sumWithoutHighest = 0L;

    private PeriodRequestInfo highestRequestInfo;

    /**
     * Example with counts 10, 20, 30: sum 60, mean 20, squared differences 100+0+100=200,
     * 200/3≈66.7, so stdDev is 8. Without the highest: sum 30, mean 15, squares 25+25=50, 50/2=25,
     * so stdDevWithoutHighest is 5.
     */
    public CalculationResult(List<? extends PeriodRequestInfo> reqInfoList) {
        AtomicLong sum = new AtomicLong();
        reqInfoList.forEach(requestInfo -> sum.addAndGet(requestInfo.getRequestCount()));
        sumValue = sum.get();
        objectNums = reqInfoList.size();

        if (objectNums > 0) {
            meanValue = sumValue / objectNums;
            stdDev = calcStandardDeviation(reqInfoList, meanValue);

            calcWithoutHighest(reqInfoList);
        }
    }

    private long calcStandardDeviation(List<? extends PeriodRequestInfo> reqInfoList, long meanValue) {
        long squareSum = 0L;
        for (PeriodRequestInfo requestInfo : reqInfoList) {
            long diff = (requestInfo.getRequestCount() - meanValue);
            squareSum += diff * diff;
        }
        // Divides by the list size, not size minus one, and truncates the square root to a long.
        return (long) Math.sqrt((double) squareSum / reqInfoList.size());
    }

    private void calcWithoutHighest(List<? extends PeriodRequestInfo> reqInfoList) {
        // The descending sort puts the highest count at index 0; it reorders the list passed to
        // the constructor.
        reqInfoList.sort((o1, o2) -> Long.compare(o2.getRequestCount(), o1.getRequestCount()));
        highestRequestInfo = reqInfoList.get(0);
        if (objectNums > 1) {
            reqInfoList.remove(0);
            sumWithoutHighest = sumValue - highestRequestInfo.getRequestCount();
            meanValueWithoutHighest = sumWithoutHighest / (objectNums - 1);
            stdDevWithoutHighest = calcStandardDeviation(reqInfoList, meanValueWithoutHighest);
        } else {
            meanValueWithoutHighest = meanValue;
            stdDevWithoutHighest = stdDev;
        }
    }

    public long getSumValue() {
        return sumValue;
    }

    public long getMeanValue() {
        return meanValue;
    }

    public long getMeanValuePerSecond() {
        return meanValue / HotspotAnalyzer.getInstance().getAnalysisPeriod();
    }

    public long getStdDev() {
        return stdDev;
    }

    public long getStdDevPerSecond() {
        return stdDev / HotspotAnalyzer.getInstance().getAnalysisPeriod();
    }

    public long getThresholdPersecondByRatioAll(double ratio) {
        return getThresholdPersecondByRatio(meanValue, stdDev, ratio);
    }

    public long getThresholdPersecondByRatioWithoutHighest(double ratio) {
        return getThresholdPersecondByRatio(meanValueWithoutHighest, stdDevWithoutHighest, ratio);
    }

    /**
     * The spread term is half the base, e.g. base 1200 with ratio 2 gives 1200 + 600*2 = 2400,
     * which over a 60-second period is 40.
     */
    public static long getThresholdPersecondByRatio(long base, double ratio) {
        return getThresholdPersecondByRatio(base, (long) (base * 0.5), ratio);
    }

    public static long getThresholdPersecondByRatio(long base, long plus, double ratio) {
        // The sum is truncated to a long before it is divided by the period.
        return (long)(base + plus * ratio) / HotspotAnalyzer.getInstance().getAnalysisPeriod();
    }

    public int getObjectNums() {
        return objectNums;
    }

    /**
     * True when the standard deviation is at least 35% of the mean, e.g. a mean of 100 needs a
     * stdDev of 35 or more; an empty list gives 0 >= 0 and so is true.
     */
    public boolean isHighDisPersion() {
        return stdDev >= meanValue * 0.35D;
    }

    @Override
    public String toString() {
        return "CalculationResult{" +
                "sumValue=" + sumValue +
                ", meanValue=" + meanValue +
                ", stdDev=" + stdDev +
                ", objectNums=" + objectNums +
                ", meanValueWithoutHighest=" + meanValueWithoutHighest +
                ", stdDevWithoutHighest=" + stdDevWithoutHighest +
                ", sumWithoutHighest=" + sumWithoutHighest +
                ", highestRequestInfo=" + highestRequestInfo +
                '}';
    }
}
