/*
 * One bucket of a bar chart between lowLimit and upperLimit, with a display name built from the
 * bounds and a test of whether a value falls inside.
 */
package com.huawei.hadoop.om.extern.monitor.model.bar;

import com.huawei.hadoop.om.extern.monitor.model.base.DataBean;

public class BarBean extends DataBean {
    private int lowLimit;
    private int upperLimit;

    public int getLowLimit() {
        return lowLimit;
    }

    public void setLowLimit(int lowLimit) {
        this.lowLimit = lowLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public void setUpperLimit(int upperLimit) {
        this.upperLimit = upperLimit;
    }

    /**
     * Overwrites the inherited name; for example, limits 10 and 20 with unit "%" give "10-20%".
     */
    public void generateName(String unit){
        this.name = this.lowLimit + "-" + this.upperLimit + unit;
    }

    /**
     * 实现公式 value >= lowLimit && ((value < upperLimit && !isupper) || (value <= upperLimit && isupper))
     * @param value 需要判断范围的值
     * @param isupper 条形范围是否落在上界
     * @return 在范围内则true 其他则false
     */
    public boolean checkValueBetweenRange(double value, boolean isupper) {
        // The lower bound is always inclusive, and the upper bound counts only when isupper is
        // true, so for 10-20 a value of 20 is inside only with isupper set.
        if (!isupper) {
            if(value>=lowLimit && value<upperLimit){
                return true;
            }
        } else {
            if(value>=lowLimit && value<=upperLimit){
                return true;
            }
        }
        return false;
    }
}
