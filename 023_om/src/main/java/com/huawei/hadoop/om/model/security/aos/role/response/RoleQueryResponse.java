package com.huawei.hadoop.om.model.security.aos.role.response;

import com.huawei.hadoop.om.model.security.aos.role.Role;
import com.huawei.hadoop.om.model.security.aos.role.result.RoleQueryResult;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 角色查询的响应。
 */
@XmlRootElement(name = "role_query_response")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleQueryResponse
{
    /**
     * the status code of this operation, 0 on success
     */
    private int returnCode = 0;
    
    /**
     * the number of roles included in this response
     */
    private int queryCount = 0;
    
    /**
     * the total number of roles
     */
    private int totalCount = 0;
    
    /**
     * the role list
     */
    private List<Role> roles = null;
    
    /**
     * Defaults to success with zero counts and a null role list; JAXB uses this constructor when
     * reading XML.
     */
    public RoleQueryResponse()
    {
        this.returnCode = 0;
        this.queryCount = 0;
        this.totalCount = 0;
        this.roles = null;
    }
    
    /**
     * @param returnCode
     *            the status code of this operation
     */
    public RoleQueryResponse(int returnCode)
    {
        // Code-only response: both counts are zero and the list stays null whatever the code is.
        this.returnCode = returnCode;
        this.queryCount = 0;
        this.totalCount = 0;
        this.roles = null;
    }
    
    /**
     * @param queryResult
     *            the role query result
     */
    public RoleQueryResponse(RoleQueryResult queryResult)
    {
        // A null result becomes the internal error code -2, the same mapping as in
        // RoleInforQueryResponse.
        if (null == queryResult)
        {
            // internal error code
            this.returnCode = -2;
            this.queryCount = 0;
            this.totalCount = 0;
            this.roles = null;
        }
        else
        {
            this.returnCode = queryResult.getRetCode();
            // queryCount is derived from the list actually carried, while totalCount is taken from
            // the result as is. For 20 roles out of 135, the response holds queryCount 20 and
            // totalCount 135. A null list yields 0.
            if (null == queryResult.getRoles())
            {
                this.queryCount = 0;
            }
            else
            {
                this.queryCount = queryResult.getRoles().size();
            }
            this.totalCount = queryResult.getTotalCount();
            // The result's list is referenced, not copied, so later changes to that list show up
            // in this response too.
            this.roles = queryResult.getRoles();
        }
    }
    
    /**
     * get the number of roles included in this response
     * 
     * @return queryCount the number of roles included in this response
     */
    public int getQueryCount()
    {
        return this.queryCount;
    }
    
    /**
     * set the number of roles included in this response
     * 
     * @param queryCount
     *            the number of roles included in this response
     */
    public void setQueryCount(int queryCount)
    {
        // Setting this does not touch the role list, so the count and the list can disagree if
        // they are set separately.
        this.queryCount = queryCount;
    }
    
    /**
     * get the total number of roles
     * 
     * @return totalCount the total number of roles
     */
    public int getTotalCount()
    {
        return this.totalCount;
    }
    
    /**
     * set the total number of roles
     * 
     * @param totalCount
     *            the total number of roles
     */
    public void setTotalCount(int totalCount)
    {
        this.totalCount = totalCount;
    }
    
    /**
     * get the role list
     * 
     * @return roles the role list
     */
    public List<Role> getRoles()
    {
        return this.roles;
    }
    
    /**
     * set the role list
     * 
     * @param roles
     *            the role list
     */
    public void setRoles(List<Role> roles)
    {
        this.roles = roles;
    }
    
    /**
     * get the status code of this operation
     * 
     * @return returnCode the status code of this operation
     */
    public int getReturnCode()
    {
        return this.returnCode;
    }
    
    /**
     * set the status code of this operation
     * 
     * @param returnCode
     *            the status code of this operation
     */
    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }
}
