package com.huawei.hadoop.om.common.patch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Binds through the fields, not the getters and setters, so XML element names come from the name
 * attributes below. Renaming a field leaves the XML unchanged while its attribute stays. JAXB
 * needs the implicit no-argument constructor.
 */
@XmlRootElement(name = "patchUninstallRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchUninstallRequest {
    @XmlElement(name = "patchPackageName")
    private String patchPackageName;

    @XmlElement(name = "userName")
    private String userName;

    @XmlElement(name = "password")
    private String password;

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return the patchPackageName
     */
    public String getPatchPackageName() {
        return patchPackageName;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param password
     *            the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @param patchPackageName
     *            the patchPackageName to set
     */
    public void setPatchPackageName(String patchPackageName) {
        this.patchPackageName = patchPackageName;
    }

    /**
     * @param userName
     *            the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }
}
