/*
 * Keeps a list of MonitorTaskBean tasks and turns it into one SET_METRIC command string.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import java.util.ArrayList;
import java.util.List;

public class MonitorMatenanceBean {
    
    private List<MonitorTaskBean> taskList = new ArrayList<MonitorTaskBean>();
    
    public List<MonitorTaskBean> getTaskList(){
        return this.taskList;
    }
    
    public void setTaskList(List<MonitorTaskBean> taskList){
        this.taskList = taskList;
    }

    public String convertMonitorMatenaceBean() {
        if(this.taskList.isEmpty()){
            return "SET_METRIC:";
        }
        StringBuffer taskBuffer = new StringBuffer();
        taskBuffer.append("SET_METRIC:");
        for (MonitorTaskBean metric : this.taskList) {
            taskBuffer.append("@m@").append(metric.getMetric());
        }
        return taskBuffer.toString();
    }
}
