/*
 * Data holder for one role query answer: a return code, a list of Role objects and a total count.
 * FIELD access means JAXB binds the three private fields directly, so the getters and setters
 * serve only Java callers.
 */
package com.huawei.hadoop.om.model.security.aos.role.result;

import com.huawei.hadoop.om.model.security.aos.role.Role;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of a role query: return code, the roles of this page and the total count.
 */
@XmlRootElement(name = "roleQueryResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleQueryResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private int retCode;

    private int totalCount;

    /**
     * Starts as an empty list, so getRoles returns null only after setRoles(null). setRoles keeps
     * the caller's list itself, not a copy, so later changes to that list show here.
     */
    private List<Role> roles = new ArrayList<Role>();

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }
}
