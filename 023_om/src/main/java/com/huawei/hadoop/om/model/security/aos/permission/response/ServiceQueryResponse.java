/*
 * JAXB bean returned for a service query, holding a status code, two counts and the list of
 * component services, all written by field under their Java names. CommonResponse carries it as
 * service_query_response.
 */
package com.huawei.hadoop.om.model.security.aos.permission.response;

import com.huawei.hadoop.om.model.security.aos.permission.service.ComponentService;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "service_query_response")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceQueryResponse
{
    /**
     * Defaults to 0, which matches ReturnCode.OPERATION_SUCCESS.
     */
    private int returnCode = 0;
    /**
     * Neither count is checked against the size of services; callers set each one themselves.
     */
    private int queryCount = 0;
    private int totalCount = 0;
    /**
     * Null by default, which writes no services elements; the setter keeps the caller's list
     * itself.
     */
    private List<ComponentService> services = null;
    
    public int getReturnCode()
    {
        return returnCode;
    }
    
    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }
    
    public int getQueryCount()
    {
        return queryCount;
    }
    
    public void setQueryCount(int queryCount)
    {
        this.queryCount = queryCount;
    }
    
    public int getTotalCount()
    {
        return totalCount;
    }
    
    public void setTotalCount(int totalCount)
    {
        this.totalCount = totalCount;
    }
    
    public List<ComponentService> getServices()
    {
        return services;
    }
    
    public void setServices(List<ComponentService> services)
    {
        this.services = services;
    }
    
}
