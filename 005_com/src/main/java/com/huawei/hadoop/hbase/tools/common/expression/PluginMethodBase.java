package com.huawei.hadoop.hbase.tools.common.expression;

import java.util.List;

import org.nutz.el.opt.RunMethod;
import org.nutz.plugin.Plugin;

/**
 * Base of the custom EL functions. A subclass names the function and implements actualRun; it is
 * registered by listing its class under EL.custom in plugin_method.js.
 */
public abstract class PluginMethodBase implements RunMethod, Plugin {
    private final String name;

    public PluginMethodBase(String name) {
        this.name = name;
    }

    @Override
    public Object run(List<Object> fetchParam) {
        return actualRun(fetchParam);
    }

    @Override
    public String fetchSelf() {
        return name;
    }

    @Override
    public boolean canWork() {
        return true;
    }

    public abstract Object actualRun(List<Object> fetchParam);
}
