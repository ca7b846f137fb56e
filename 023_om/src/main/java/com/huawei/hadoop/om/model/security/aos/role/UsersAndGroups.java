/*
 * Holds the user names and group names for a role as two string lists, bound to the
 * "usersAndGroups" element. cloneUsersAndGroups gives a copy whose lists can be edited without
 * touching the original.
 */
package com.huawei.hadoop.om.model.security.aos.role;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The users and user groups a role is granted to.
 */
@XmlRootElement(name = "usersAndGroups")
@XmlAccessorType(XmlAccessType.FIELD)
public class UsersAndGroups implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> users = new ArrayList<String>();

    private List<String> groups = new ArrayList<String>();

    /**
     * A copy with its own lists.
     */
    public UsersAndGroups cloneUsersAndGroups() {
        // Builds the copy from a fresh instance, then replaces both lists with copies. For
        // example, if the original has users ["a"] and "b" is added to the copy, the original
        // still holds ["a"]. If either list was set to null, this throws NullPointerException.
        UsersAndGroups copy = new UsersAndGroups();
        copy.users = new ArrayList<String>(users);
        copy.groups = new ArrayList<String>(groups);
        return copy;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }
}
