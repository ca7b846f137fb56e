/*
 * Turns a role information query result into an XML response rooted at role_info_query_response,
 * with JAXB reading the fields directly. The result-based constructor copies the return code,
 * total and list, and works out queryCount from the list size. Other constructors build an empty
 * response with no list, carrying code 0 or a given code.
 */
package com.huawei.hadoop.om.model.security.aos.role.response;

import com.huawei.hadoop.om.model.security.aos.role.RoleInformation;
import com.huawei.hadoop.om.model.security.aos.role.result.RoleInforQueryResult;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "role_info_query_response")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleInforQueryResponse
{
    private int returnCode = 0;
    
    private int queryCount = 0;
    
    private int totalCount = 0;
    
    private List<RoleInformation> roleInformations = null;
    
    public RoleInforQueryResponse()
    {
        this.returnCode = 0;
        this.queryCount = 0;
        this.totalCount = 0;
        this.roleInformations = null;
    }
    
    public RoleInforQueryResponse(int returnCode)
    {
        this.returnCode = returnCode;
        this.queryCount = 0;
        this.totalCount = 0;
        this.roleInformations = null;
    }
    
    public RoleInforQueryResponse(RoleInforQueryResult queryResult)
    {
        // A null result gives the same empty shape as the other constructors, only with the
        // negative code, so every field can still be read.
        if (null == queryResult)
        {
            // internal error code
            this.returnCode = -2;
            this.queryCount = 0;
            this.totalCount = 0;
            this.roleInformations = null;
        }
        else
        {
            this.returnCode = queryResult.getRetCode();
            // A null list counts as zero entries instead of failing on size().
            if (null == queryResult.getRoleInformations())
            {
                this.queryCount = 0;
            }
            else
            {
                // Example: a page of 3 entries out of 20 roles gives queryCount 3 and totalCount
                // 20.
                this.queryCount = queryResult.getRoleInformations().size();
            }
            this.totalCount = queryResult.getTotalCount();
            // The list is shared by reference with the result, not copied, so later edits to
            // either show in both.
            this.roleInformations = queryResult.getRoleInformations();
        }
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
    
    public List<RoleInformation> getRoleInformations()
    {
        return roleInformations;
    }
    
    public void setRoleInformations(List<RoleInformation> roleInformations)
    {
        this.roleInformations = roleInformations;
    }
    
    public int getReturnCode()
    {
        return returnCode;
    }
    
    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }
    
}
