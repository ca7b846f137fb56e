package com.huawei.hadoop.om.model.tenant.ssp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * The &lt;code>SspComponentConfig&lt;/code> is component's configuration. It
 * includes the component's name and its role list.
 * 
 */
@XmlRootElement(name = "component")
@XmlAccessorType(XmlAccessType.FIELD)
public class SspComponentConfig implements Serializable {
    /**
     * componentName is read from an XML attribute, and each role child element becomes one
     * SspRoleConfig.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The name of SSP component configuration
     */
    @XmlAttribute(name = "componentName")
    private String componentName = "";

    /**
     * A list of role
     */
    @XmlElement(name = "role")
    private List<SspRoleConfig> roleList = new ArrayList<SspRoleConfig>();

    /**
     * Get the component name
     *
     * @return the component name
     */
    public String getComponentName() {
        return componentName;
    }

    /**
     * Set the component name
     *
     * @param componentName
     *            the component name
     */
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * Get the role list
     * 
     * @return the role list
     */
    public List<SspRoleConfig> getRoleList() {
        return roleList;
    }

    /**
     * Set the role list
     * 
     * @param roles
     *            the role list
     */
    public void setRoleList(List<SspRoleConfig> roles) {
        // The list is stored as given; null is allowed and makes every role lookup return null.
        roleList = roles;
    }

    /**
     * Get the role configuration on the basis of name
     * 
     * @param roleName
     *            role name
     * @return the role configuration
     */
    public SspRoleConfig getSspRoleConfigByRoleName(final String roleName) {
        if (roleList == null || roleList.isEmpty()) {
            return null;
        }
        // A null or empty name finds nothing. Otherwise the first role whose trimmed stored name
        // equals the argument exactly is returned, so pass a trimmed name.
        if (StringUtils.isEmpty(roleName)) {
            return null;
        }
        for (final SspRoleConfig sspRoleConfig : roleList) {
            if (sspRoleConfig.getRoleName().trim().equals(roleName)) {
                return sspRoleConfig;
            }
        }
        return null;
    }
}
