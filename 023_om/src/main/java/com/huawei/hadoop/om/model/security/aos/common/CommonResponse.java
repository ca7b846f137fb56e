/*
 * Wraps one payload object with an integer status and a text description, so JAXB can marshal them
 * together as one common_response XML element. Access is by field, so returnCode and
 * resultDescription are written under their Java field names. The payload's element name is chosen
 * from its runtime class through the @XmlElements table. The default code 0 equals
 * ReturnCode.OPERATION_SUCCESS.
 */
package com.huawei.hadoop.om.model.security.aos.common;

import com.huawei.hadoop.om.model.security.aos.permission.response.ResourceQueryResponse;
import com.huawei.hadoop.om.model.security.aos.permission.response.ServiceQueryResponse;
import com.huawei.hadoop.om.model.security.aos.permission.response.ViewQueryResponse;
import com.huawei.hadoop.om.model.security.aos.plugin.DependPermissionQueryResponse;
import com.huawei.hadoop.om.model.security.aos.role.response.RoleCountQueryResponse;
import com.huawei.hadoop.om.model.security.aos.role.response.RoleDeleteResponse;
import com.huawei.hadoop.om.model.security.aos.role.response.RoleInforQueryResponse;
import com.huawei.hadoop.om.model.security.aos.role.response.RoleOperationResponse;
import com.huawei.hadoop.om.model.security.aos.role.response.RoleQueryResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "common_response")
@XmlAccessorType(XmlAccessType.FIELD)
public class CommonResponse
{
    /**
     * Starts at 0, the same value as ReturnCode.OPERATION_SUCCESS, so a response built without a
     * code reads as success.
     */
    private int returnCode = 0;
    private String resultDescription = "";
    /**
     * JAXB writes the payload under the name paired with its class; a RoleDeleteResponse, for
     * example, becomes role_delete_response. On reading, the element name selects which class is
     * created. A null payload produces no payload element.
     */
    @XmlElements(
    { @XmlElement(name = "service_query_response", type = ServiceQueryResponse.class),
            @XmlElement(name = "view_query_response", type = ViewQueryResponse.class),
            @XmlElement(name = "resource_query_response", type = ResourceQueryResponse.class),
            
            @XmlElement(name = "role_count_query_response", type = RoleCountQueryResponse.class),
            @XmlElement(name = "role_delete_response", type = RoleDeleteResponse.class),
            @XmlElement(name = "role_info_query_response", type = RoleInforQueryResponse.class),
            @XmlElement(name = "role_operation_response", type = RoleOperationResponse.class),
            @XmlElement(name = "role_query_response", type = RoleQueryResponse.class),
            @XmlElement(name = "depend_permission_query_response", type = DependPermissionQueryResponse.class)
    })
    private Object response = null;
    
    /**
     * Sets the same values as the field initializers, so a bean created by JAXB or by this
     * constructor starts out the same.
     */
    public CommonResponse()
    {
        super();
        this.returnCode = 0;
        this.resultDescription = "";
        this.response = null;
    }
    
    /**
     * Takes only the code and the payload; the description stays empty until setResultDescription
     * is called.
     */
    public CommonResponse(int returnCode, Object response)
    {
        super();
        this.returnCode = returnCode;
        this.resultDescription = "";
        this.response = response;
    }
    
    public int getReturnCode()
    {
        return returnCode;
    }
    
    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }
    
    public String getResultDescription()
    {
        return resultDescription;
    }
    
    public void setResultDescription(String resultDescription)
    {
        this.resultDescription = resultDescription;
    }
    
    public Object getResponse()
    {
        return response;
    }
    
    public void setResponse(Object response)
    {
        this.response = response;
    }
    
}
