package com.huawei.hadoop.om.model.security.aos.role.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * consisting of the response of role count query,
 * 
 */
@XmlRootElement(name = "role_count_query_response")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleCountQueryResponse
{
    /**
     * the status code of this operation, 0 on success
     */
    private int returnCode = 0;
    
    /**
     * the total number of roles
     */
    private int totalCount = 0;
    
    /**
     * Constructor
     */
    public RoleCountQueryResponse()
    {
        // Re-sets the same defaults as the field initialisers, so a no-argument instance, as JAXB
        // creates when reading XML, reports success with zero roles.
        totalCount = 0;
        returnCode = 0;
    }
    
    /**
     * Constructor
     * @param totalCount
     *            total role number
     */
    public RoleCountQueryResponse(int totalCount)
    {
        this.totalCount = totalCount;
        // A count-only response always starts as success; callers set any failure code afterwards
        // through setReturnCode.
        returnCode = 0;
    }
    
    /**
     * get the total role number
     * 
     * @return totalCount
     */
    public int getTotalCount()
    {
        return this.totalCount;
    }
    
    /**
     * set the total role number
     * 
     * @param totalCount
     *            total role number
     */
    public void setTotalCount(int totalCount)
    {
        this.totalCount = totalCount;
    }
    
    /**
     * get return code the return code
     * 
     * @return returnCode the return code
     */
    public int getReturnCode()
    {
        return this.returnCode;
    }
    
    /**
     * setReturnCode code
     * 
     * @param returnCode
     *            return code
     */
    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }
}
