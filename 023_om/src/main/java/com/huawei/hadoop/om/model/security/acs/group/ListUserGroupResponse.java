/*
 * Carries the outcome of a user-group listing as the XML element list-usergroup-response, adding a
 * group list and a count to the inherited result. JAXB binds the fields directly, so the
 * no-argument constructor lets unmarshalling build instances, while the other constructors fill
 * fields for callers.
 */
package com.huawei.hadoop.om.model.security.acs.group;

import com.huawei.hadoop.om.model.security.acs.Result;
import com.huawei.hadoop.om.model.security.acs.ResultEnum;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * ListUserGroupResponse
 *
 */
@XmlRootElement(name = "list-usergroup-response")

@XmlAccessorType(XmlAccessType.FIELD)
public class ListUserGroupResponse extends Result{
    /**
     * Set only by setTotal or the three-argument constructor, never from the list's size, so it
     * can differ from the number of groups; otherwise it stays 0.
     */
    private int total = 0;
    
    private List<UserGroup> userGroups = null;
    
    public ListUserGroupResponse(){
    }
    
    public ListUserGroupResponse(int resultCode,String resultDesc){
        super(resultCode,resultDesc);
    }
    
    public ListUserGroupResponse(ResultEnum resultEnum){
        super(resultEnum);
    }
    
    /**
     * Leaves total at 0 even when the list is non-empty.
     */
    public ListUserGroupResponse(ResultEnum resultEnum,List<UserGroup> users){
        super(resultEnum);
        this.setUserGroups(users);
    }
    
    public ListUserGroupResponse(ResultEnum resultEnum,List<UserGroup> users,int total){
        super(resultEnum);
        this.setTotal(total);
        this.setUserGroups(users);
    }
    public List<UserGroup> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(List<UserGroup> userGroups) {
        this.userGroups = userGroups;
    }
    
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
    
    /**
     * A null list prints as "null", e.g. ListUserGroupResponse [total=0, userGroups=null].
     */
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("ListUserGroupResponse [total=");
        builder.append(total);
        builder.append(", userGroups=");
        builder.append(userGroups);
        builder.append("]");
        return builder.toString();
    }
}
