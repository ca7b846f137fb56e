/*
 * JAXB bean returned for a view query, holding a status code, queried and total view counts, the
 * views and any warnings. CommonResponse carries it as view_query_response. Access is by field, so
 * JAXB reads and writes the fields directly and the setter names play no part in the XML.
 */
package com.huawei.hadoop.om.model.security.aos.permission.response;

import com.huawei.hadoop.om.model.security.aos.permission.view.ViewItem;
import com.huawei.hadoop.om.model.security.aos.permission.view.ViewWarn;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "view_query_response")
@XmlAccessorType(XmlAccessType.FIELD)
public class ViewQueryResponse
{
    /**
     * Defaults to 0, which matches ReturnCode.OPERATION_SUCCESS.
     */
    private int returnCode = 0;
    
    /**
     * Both view counts are set by callers and are not checked against the size of views.
     */
    private int queryViewCount = 0;
    
    private int totalViewCount = 0;
    
    private List<ViewItem> views = null;
    
    /**
     * Stays null unless setvWarns is called, and a null list produces no warns elements.
     */
    private List<ViewWarn> warns = null;
    
    public int getReturnCode()
    {
        return returnCode;
    }
    
    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }
    
    public int getQueryViewCount()
    {
        return queryViewCount;
    }
    
    public void setQueryViewCount(int queryViewCount)
    {
        this.queryViewCount = queryViewCount;
    }
    
    public int getTotalViewCount()
    {
        return totalViewCount;
    }
    
    public void setTotalViewCount(int totalViewCount)
    {
        this.totalViewCount = totalViewCount;
    }
    
    public List<ViewItem> getViews()
    {
        return views;
    }
    
    /**
     * Stores the caller's list itself, so later changes to that list appear in this response.
     */
    public void setvViews(List<ViewItem> views)
    {
        this.views = views;
    }
    
    public List<ViewWarn> getWarns()
    {
        return warns;
    }
    
    public void setvWarns(List<ViewWarn> warns)
    {
        this.warns = warns;
    }
    
}
