package com.huawei.hadoop.om.model.security.acs.user;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request parameters to query users
 *
 */
@XmlRootElement(name = "list-user-request")

@XmlAccessorType(XmlAccessType.FIELD)
public class ListUserRequest {
    /**
     * Defaults differ by constructor: the no-argument one gives limit 10 * 10 = 100, the name-only
     * one gives 10, both with offset 0.
     */
    private static final int DEFAULT_OFFSET = 0;
    private static final int DEFUALT_LIMIT = 10;
    
    /* user name */
    private String queryUserName = null;
    
    /* offset */
    private int offset = DEFAULT_OFFSET;
    
    /* limit */
    private int limit = DEFUALT_LIMIT * 10;
    /**
     * construction
     * @param queryUserName
     * @param iOffset
     * @param iLimit
     */
    public ListUserRequest(String queryUserName, int iOffset, int iLimit){
        // No range checks; a negative offset or limit is stored as given.
        this.queryUserName = queryUserName;
        this.offset = iOffset;
        this.limit = iLimit;
    }

    /**
     * construction
     */
    public ListUserRequest(){ 
    }
    
    /**
     * construction with query user name
     * @param queryUserName
     */
    public ListUserRequest(String queryUserName) {
        // Offset and limit are set explicitly to 0 and 10, replacing the field initializer value
        // of 100.
        this.queryUserName = queryUserName;
        this.offset = DEFAULT_OFFSET;
        this.limit = DEFUALT_LIMIT;
    }
    
    /**
     * construction with offset & limit
     * @param iOffset
     * @param iLimit
     */
    public ListUserRequest(int iOffset, int iLimit) {
        // Sets an empty name rather than null, unlike the no-argument constructor, which leaves it
        // null.
        this.queryUserName = "";
        this.offset = iOffset;
        this.limit = iLimit;
    }

    /**
     * Get user's name to query
     * @return the queryUserName
     */
    public String getQueryUserName() {
        return queryUserName;
    }

    /**
     * Set user's name to query
     * @param queryUserName the queryUserName to set
     */
    public void setQueryUserName(String queryUserName) {
        this.queryUserName = queryUserName;
    }

    /**
     * Get total number of returned users
     * @return
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Set total number of returned users
     * @param limit
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Get offset of returned items in the list
     * @return
     */
    public int getOffset() {
        return offset;
    }

    /**
     * set offset of returned items in the list
     * @param offset
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }
}
