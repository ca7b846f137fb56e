/*
 * Chooses the hotspot calculator for the analysis module from the configuration key
 * hbase.metric.hotspot.calculator. The named class is loaded by reflection, must extend
 * BaseHotspotCalculator, and is built through its no-argument constructor. A null configuration,
 * an unset key, or any load or construction failure falls back to a new MeanBaseCalculator, so
 * callers always get a usable calculator.
 */
package com.huawei.hadoop.hbase.metric.analysis;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 热点计算算法工厂类
 */
public class HotspotCalculatorFactory {
    private static final Logger LOG = LoggerFactory.getLogger(HotspotCalculatorFactory.class);

    private static final String METRIC_HOTSPOT_CALCULATOR = "hbase.metric.hotspot.calculator";

    private HotspotCalculatorFactory() {
    }

    public static IHotspotCalculator createHotspotCalculator(Configuration conf) {
        if (conf == null) {
            LOG.warn("create hotspot calculator conf null");
            return createDefaultCalculator();
        }
        String classStr = conf.get(METRIC_HOTSPOT_CALCULATOR);
        if (classStr == null) {
            LOG.info("hotspot calculator not config");
            return createDefaultCalculator();
        }
        LOG.info("Create hotspot calculator class:{}",classStr);
        BaseHotspotCalculator RPCReceiver = null;
        try {
            // asSubclass throws ClassCastException when the named class does not extend
            // BaseHotspotCalculator; that case is caught below together with the other reflection
            // failures.
            Class<? extends BaseHotspotCalculator> clazz = Class.forName(classStr).asSubclass(BaseHotspotCalculator.class);
            Constructor<? extends BaseHotspotCalculator> constructor = clazz.getDeclaredConstructor();
            RPCReceiver = constructor.newInstance();
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | ClassNotFoundException| InvocationTargetException | ClassCastException e) {
            LOG.error("create hotspot calculator error.", e);
            return createDefaultCalculator();
        }
        return RPCReceiver;
    }

    /**
     * Each fallback path builds a fresh instance rather than sharing one.
     */
    private static BaseHotspotCalculator createDefaultCalculator() {
        return new MeanBaseCalculator();
    }
}
