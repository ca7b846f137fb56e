/*
 * Names a permission holder and tags it with an IdentityType, bound to the "userIdentity" element.
 * The plug-in contract passes it as the uid when reading, setting or deleting permissions and in
 * tenant operations.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user or group (role) permissions are granted to.
 */
@XmlRootElement(name = "userIdentity")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserIdentity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Stays null until set, because no default type is chosen.
     */
    private IdentityType type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IdentityType getType() {
        return type;
    }

    public void setType(IdentityType type) {
        this.type = type;
    }
}
