/*
 * Reports the outcome of a threshold modification: an overall flag, counts of succeeded and failed
 * items, and the failed items themselves, bound to XML field by field under
 * monitorThresholdModifyResult.
 */
package com.huawei.hadoop.om.model.config;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="monitorThresholdModifyResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorThresholdModifyResult
{
    /**
     * The defaults describe an unsuccessful, empty outcome: result false and both counts zero.
     */
    @XmlElement(name = "result")
    private boolean result = false;

    /**
     * The counts are longs set independently of failItemList, so nothing here keeps failItemNum
     * equal to the list's size.
     */
    @XmlElement(name = "successItemNum")
    private long successItemNum = 0;

    @XmlElement(name = "failItemNum")
    private long failItemNum = 0;

    /**
     * Left null until set. The failed items are wrapped in monitorThresholdModifyItems, with one
     * monitorThresholdModifyItem element each.
     */
    @XmlElementWrapper(name = "monitorThresholdModifyItems")
    @XmlElement(name = "monitorThresholdModifyItem")
    private ArrayList<MonitorThresholdModifyItem> failItemList;

    public boolean isResult()
    {
        return result;
    }

    public void setResult(boolean result)
    {
        this.result = result;
    }

    public long getSuccessItemNum()
    {
        return successItemNum;
    }

    public void setSuccessItemNum(long successItemNum)
    {
        this.successItemNum = successItemNum;
    }

    public long getFailItemNum()
    {
        return failItemNum;
    }

    public void setFailItemNum(long failItemNum)
    {
        this.failItemNum = failItemNum;
    }

    public ArrayList<MonitorThresholdModifyItem> getFailItemList()
    {
        return failItemList;
    }

    public void setFailItemList(ArrayList<MonitorThresholdModifyItem> failItemList)
    {
        this.failItemList = failItemList;
    }
}
