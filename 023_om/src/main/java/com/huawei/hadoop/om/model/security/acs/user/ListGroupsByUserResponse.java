package com.huawei.hadoop.om.model.security.acs.user;

import com.huawei.hadoop.om.model.security.acs.Result;
import com.huawei.hadoop.om.model.security.acs.ResultEnum;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * the Response of (@code ListGroupsByUserResponse)
 * 
 *
 */
@XmlRootElement(name = "list-gn-response")

@XmlAccessorType(XmlAccessType.FIELD)
public class ListGroupsByUserResponse extends Result{
    private int total = 0;
    
    /**
     * Starts as an empty list, so a default-built response lists no groups instead of null.
     */
    private List<String> groupNames = new ArrayList<String>(10);
    
    /**
     * Default Constructor
     */
    public ListGroupsByUserResponse(){
    }
    
    /**
     * 
     * @param resEnum the result of the operation
     */
    public ListGroupsByUserResponse(ResultEnum resEnum){
        super(resEnum);
    }
    
    /**
     * Contructor to initialize all field explicitly
     * @param resEnum The result of the operation
     * @param groupNames The groups that user belongs to.
     */
    public ListGroupsByUserResponse(ResultEnum resEnum, List<String> groupNames){
        super(resEnum);
        // The list is kept by reference, not copied; a null list throws a NullPointerException on
        // size() below.
        this.groupNames = groupNames;
        // Total is the size at construction only; later changes to the list, or a call to
        // setGroupNames, do not update it.
        this.total = groupNames.size();
    }

    /**
     * @return the total
     */
    public int getTotal() {
        return total;
    }

    /**
     * @param total the total to set
     */
    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * @return the groupNames
     */
    public List<String> getGroupNames() {
        return groupNames;
    }

    /**
     * @param groupNames the groupNames to set
     */
    public void setGroupNames(List<String> groupNames) {
        this.groupNames = groupNames;
    }
    
    /*
    (non-Javadoc)
    @see java.lang.Object#toString()
     */
    public String toString(){
        // Also prints the inherited result code and description alongside total and the group
        // names.
        StringBuilder builder = new StringBuilder();
        builder.append("ListGroupsByUserResponse [total=");
        builder.append(total);
        builder.append(", groupNames=");
        builder.append(groupNames);
        builder.append(", getResultCode()=");
        builder.append(getResultCode());
        builder.append(", getResultDesc()=");
        builder.append(getResultDesc());
        builder.append("]");
        return builder.toString();
    }
    
    

}
