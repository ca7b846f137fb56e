/*
 * Describes one metric as strings: its name, group, owning role and service, period, role display
 * flag, default flag, calculation type and collecting role. The setters fill it without checks.
 * isInvalidMetric then decides whether the record is usable, and it requires only the first five
 * of those fields to be non-empty. toString lists all nine fields.
 */
package com.huawei.hadoop.om.extern.monitor.parse;

public class MetricSummary {

    private String metric;

    private String group;

    private String role;

    private String service;

    private String period;

    private String showOnRole;

    /**
     * Held as a string; nothing here converts it to a boolean, so callers compare the text
     * themselves.
     */
    private String isDefault;

    private String calculateType;

    private String collectRole;

    public String getCalculateType() {
        return calculateType;
    }

    public void setCalculateType(String calculateType) {
        this.calculateType = calculateType;
    }

    public String getCollectRole() {
        return collectRole;
    }

    public void setCollectRole(String collectRole) {
        this.collectRole = collectRole;
    }

    public String getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getPeriod() {
        return period;
    }

    @Override
    public String toString() {
        return "MetricSummary [metric=" + metric + ", group=" + group
                + ", role=" + role + ", service=" + service + ", period="
                + period + ", showOnRole=" + showOnRole + ", isDefault="
                + isDefault + ", calculateType=" + calculateType
                + ", collectRole=" + collectRole + "]";
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getShowOnRole() {
        return showOnRole;
    }

    public void setShowOnRole(String showOnRole) {
        this.showOnRole = showOnRole;
    }

    /**
     * Returns true for null or a zero-length string. Whitespace such as " " counts as non-empty.
     * It does not read the object's own state.
     */
    public boolean isEmpty(String value) {
        if (null != value && (!value.isEmpty())) {
            return false;
        }

        return true;
    }

    /**
     * Checks metric, group, role, service and period in that order, and reports the record invalid
     * at the first empty one. showOnRole, isDefault, calculateType and collectRole may be null.
     * For example, a record with every field set except period is invalid.
     */
    public boolean isInvalidMetric() {
        if (isEmpty(this.metric)) {
            return true;
        }

        if (isEmpty(this.group)) {
            return true;
        }

        if (isEmpty(this.role)) {
            return true;
        }

        if (isEmpty(this.service)) {
            return true;
        }

        if (isEmpty(this.period)) {
            return true;
        }

        return false;
    }
}
