/*
 * Pie chart data point type that adds nothing to the inherited DataBean fields.
 */
package com.huawei.hadoop.om.extern.monitor.model.pie;

import com.huawei.hadoop.om.extern.monitor.model.base.DataBean;

public class PieBean extends DataBean {

}
