/*
 * Pairs a Resource with a map from permission name to a granted flag. A second map, keyed by
 * string, holds PermissionViewDetail entries with alterable and deepPerm flags. Both are bound to
 * the "resourcePermission" element.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A resource and the permissions (name to granted) held on it.
 */
@XmlRootElement(name = "resourcePermission")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourcePermission implements Serializable {
    private static final long serialVersionUID = 1L;

    private Resource resource;

    /**
     * Null by default, unlike the list fields of the sibling classes. Callers must set it,
     * directly or through the two-argument constructor, before reading entries.
     */
    private Map<String, Boolean> permissions;

    /**
     * Neither constructor fills this map, so it stays null unless setPermissionViewDetails is
     * called.
     */
    private Map<String, PermissionViewDetail> permissionViewDetails;

    /**
     * JAXB needs this constructor to unmarshal. It leaves all three fields null.
     */
    public ResourcePermission() {
    }

    /**
     * Keeps the caller's map itself, not a copy, so later changes by the caller show through here.
     */
    public ResourcePermission(Resource resource, Map<String, Boolean> permissions) {
        this.resource = resource;
        this.permissions = permissions;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public Map<String, Boolean> getPermissions() {
        return permissions;
    }

    public void setPermissions(Map<String, Boolean> permissions) {
        this.permissions = permissions;
    }
    public Map<String, PermissionViewDetail> getPermissionViewDetails() {
        return permissionViewDetails;
    }

    public void setPermissionViewDetails(Map<String, PermissionViewDetail> permissionViewDetails) {
        this.permissionViewDetails = permissionViewDetails;
    }
}
